/*
 * Receives one String event in each onResult call.
 */
package com.tuya.sdk.hardware;

public interface StringCallback {

    void onResult(String event);
}
