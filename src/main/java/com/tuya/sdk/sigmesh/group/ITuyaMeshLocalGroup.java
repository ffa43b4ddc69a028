/*
 * Declares operations on a local mesh group: adding or removing one device by address and unicast,
 * removing a list of devices, querying its devices locally by mesh id, and teardown.
 */
package com.tuya.sdk.sigmesh.group;

import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public interface ITuyaMeshLocalGroup {
    void addDevice(String address, String unicast,IResultCallback callback);

    void removeDevice(String address, String unicast, IResultCallback callback);

    void removeAllDevice(String address, List<DeviceBean> deviceBeanList, IResultCallback callback);

    void queryDeviceInGroupByLocal(String meshId, ILocalQueryGroupDevCallback callback);

    void onDestroy();
}
