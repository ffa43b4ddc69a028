package com.tuya.smart.android.base.event;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * Base of the senders that post models on the SDK's event bus.
 */
public class BaseEventSender {
    /**
     * Static, so every subclass posts through the one bus TuyaSdk hands out.
     */
    protected static void send(Object model) {
        TuyaSdk.getEventBus().post(model);
    }
}
