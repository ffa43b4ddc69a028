/*
 * Single-method callback through which one mesh Message is handed back.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.Message;

public interface MessageCallback {
    void onMessage(Message message);
}
