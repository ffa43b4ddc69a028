package com.tuya.smart.android.ble.api;

public interface OnBleSendChannelListener {
    void onSuccess();

    void onFailure(int code, String msg);
}
