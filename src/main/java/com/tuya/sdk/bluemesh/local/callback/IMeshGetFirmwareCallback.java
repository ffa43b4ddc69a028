package com.tuya.sdk.bluemesh.local.callback;

/**
 * Reports the mesh firmware version as a string, or an error code with a message.
 */
public interface IMeshGetFirmwareCallback {
    /**
     * 返回固件版本
     * @param firmwareVersion 返回mesh固件版本
     */
    void onSuccess(String firmwareVersion);

    /**
     * 失败回调
     * @param errorCode     错误码
     * @param errorMessage  错误原因
     */
    void onError(String errorCode, String errorMessage);
}
