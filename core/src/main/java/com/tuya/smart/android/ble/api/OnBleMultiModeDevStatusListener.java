package com.tuya.smart.android.ble.api;

public interface OnBleMultiModeDevStatusListener {
    void onActivatorStatusChanged(int status);
}
