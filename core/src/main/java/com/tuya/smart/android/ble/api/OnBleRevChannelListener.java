package com.tuya.smart.android.ble.api;

public interface OnBleRevChannelListener {
    void onSuccess(Object o);

    void onFailure(int code, String msg);
}
