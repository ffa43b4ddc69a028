/*
 * Callback contract for a SIG mesh search: it receives the list of found devices and a destroy
 * notice.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.List;

public interface SigMeshSearchCallback {

    /**
     * 返回搜索到的设备信息
     */
    void onDevicesFound(List<SigMeshSearchDeviceBean> bindDevices);

    void onDestroy();
}
