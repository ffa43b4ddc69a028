/*
 * Starts connecting to a list of mesh devices and tears the module down.
 */
package com.tuya.sdk.sigmesh.fast;

import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.List;

public interface IFastMeshConnectModule {
    void startConnectModule(List<SigMeshSearchDeviceBean> bluetoothDeviceList);

    void onDestroy();
}
