package com.tuya.sdk.hardware;

/**
 * The business side of a local response.
 */
public interface ResponseCallback {
    /**
     * Receives the device's answer; LocalResponse holds its source, bytes and texts.
     */
    void onResponse(LocalResponse response);
}
