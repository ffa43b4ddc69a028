/*
 * Callback through which a finished mesh configuration hands over its MeshResultHolder.
 */
package com.tuya.sdk.bluetooth;

/**
 * mesh配置设备结果回调
 */
public interface ResultListener {
    void onResult(MeshResultHolder result);

}
