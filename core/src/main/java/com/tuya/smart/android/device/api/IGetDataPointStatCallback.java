package com.tuya.smart.android.device.api;

public interface IGetDataPointStatCallback {
    void onSuccess(String result);

    void onError(String errorCode, String errorMsg);
}
