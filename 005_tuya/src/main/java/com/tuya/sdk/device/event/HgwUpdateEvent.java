package com.tuya.sdk.device.event;

public interface HgwUpdateEvent {
}
