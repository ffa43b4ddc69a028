/*
 * Contract for managing mesh groups. Each operation reports asynchronously through the callback
 * passed to it, and onDestroy releases the implementation once it is no longer used.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

public interface GroupDeviceOperations {

    void addGroup(String productId, String groupName, IResultCallback callback);

    void removeGroup(String nodeId, String groupId, IResultCallback callback);

    void addDevicesToGroup(String groupId, List<DeviceBean> list, IResultCallback callback);

    void queryGroupDevices(String nodeId, ILocalQueryGroupDevCallback queryCallback);

    void onDestroy();
}
