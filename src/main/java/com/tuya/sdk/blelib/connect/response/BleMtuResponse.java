/*
 * Callback that receives a result code and an MTU value as an Integer.
 */
package com.tuya.sdk.blelib.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
