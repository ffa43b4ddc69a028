package com.tuya.sdk.hardware;

/**
 * The AP session of ApConfigBuilder.buildSecure(): the same flow; what the device does apart is
 * on its side.
 */
public class BleConfigRequest extends ApConfigRequest {
    /**
     * Adds nothing: the flow is exactly that of ApConfigRequest.
     */
    public BleConfigRequest(ApConfigBuilder builder) {
        super(builder);
    }
}
