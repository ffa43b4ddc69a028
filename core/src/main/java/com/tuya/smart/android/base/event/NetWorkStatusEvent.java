package com.tuya.smart.android.base.event;

/**
 * Subscriber of NetWorkStatusEventModel on the event bus.
 */
public interface NetWorkStatusEvent {
    void onEvent(NetWorkStatusEventModel model);
}
