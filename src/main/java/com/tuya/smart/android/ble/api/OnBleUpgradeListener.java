/*
 * Reports OTA progress as an int percent, then success or failure.
 */
package com.tuya.smart.android.ble.api;

public interface OnBleUpgradeListener {
    void onUpgrade(int percent);

    void onSuccess();

    void onFail(String code, String msg);
}
