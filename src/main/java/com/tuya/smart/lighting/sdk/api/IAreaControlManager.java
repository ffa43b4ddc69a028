/*
 * publish sends a dps string and reports through IResultCallback; onDestroy is the teardown hook.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.sdk.api.IResultCallback;

public interface IAreaControlManager {
    void publish(String dps, IResultCallback cb);
    void onDestroy();
}
