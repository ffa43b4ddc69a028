/*
 * Callback for the success or failure of a mesh address step on a device.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface MeshAddressListener {
    void onSuccess(SearchDeviceBean device);

    void onFailure(SearchDeviceBean device, String code, String error);
}
