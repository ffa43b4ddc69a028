package com.tuya.smart.interior.event;

public interface DevUpdateEvent {
    void onEvent(DevUpdateEventModel model);
}
