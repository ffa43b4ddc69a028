/*
 * Answers a data channel post with data, or an int code and message.
 */
package com.tuya.smart.android.ble.api;

public interface DataChannelListener {
    void onSuccess(String data);

    void onFail(int code, String msg);
}
