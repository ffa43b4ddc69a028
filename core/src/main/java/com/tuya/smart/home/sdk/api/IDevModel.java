/*
 * Sends dps strings, directly or via sendScene, each reporting to a callback.
 */
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.sdk.api.IResultCallback;

public interface IDevModel {
    void send(String dps, IResultCallback callback);

    void sendScene(String dps, IResultCallback callback);

    void onDestroy();
}
