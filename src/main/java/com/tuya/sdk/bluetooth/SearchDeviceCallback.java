/*
 * Callbacks raised while searching for mesh devices: a check result per device, a found device
 * with its mesh token, per-device errors, and the discovered GATT service list.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public interface SearchDeviceCallback {
    void onDeviceChecked(SearchDeviceBean deviceBean, boolean result);

    void onDeviceFound(SearchDeviceBean deviceBean, String meshToken);

    void onDeviceError(SearchDeviceBean deviceBean, String errorCode, String errorMsg);

    void onGattServices(List<BleGattService> bleGattServiceList);
}
