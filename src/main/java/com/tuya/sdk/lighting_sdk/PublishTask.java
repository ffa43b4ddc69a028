package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.sdk.api.IResultCallback;

/**
 * One queued local publish: the dps to send (its key), the caller's callback, and whether success
 * has already been reported for it.
 */
public class PublishTask {
    public final String key;
    public final IResultCallback callback;
    /**
     * Not final, unlike key and callback. setEnabled may change it after construction.
     */
    public boolean enabled;

    public PublishTask(String key, IResultCallback callback, boolean enabled) {
        this.key = key;
        this.callback = callback;
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
