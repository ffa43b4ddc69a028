/*
 * Plain holder tying a string key to an IResultCallback and an enabled flag. Fields are public and
 * also reachable through getters and setters. The no-argument constructor leaves key and callback
 * null and enabled false.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.sdk.api.IResultCallback;

public class CallbackRequest {
    public String key;
    public IResultCallback callback;
    public boolean enabled;

    public CallbackRequest() {
    }

    public CallbackRequest(String key, IResultCallback callback, boolean enabled) {
        this.key = key;
        this.callback = callback;
        this.enabled = enabled;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IResultCallback getCallback() {
        return callback;
    }

    public void setCallback(IResultCallback callback) {
        this.callback = callback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
