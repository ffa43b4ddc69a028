/*
 * Single hook that receives one LocalResponse per handleResponse call.
 */
package com.tuya.sdk.hardware;

public interface ResponseHandler {
    void handleResponse(LocalResponse response);
}
