/*
 * Keeps group join listeners through register, unregister and remove-all calls. fireDevGroupJoin
 * takes the same mesh id and device id array that IDeviceGroupJoinListener.onJoinGroupSuccess
 * receives. filterMeshDevices takes a home id, a mesh id and device ids, and answers through a
 * Business.ResultListener.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.android.network.Business;
import java.util.List;

public interface IGroupManager {
    void registerGroupJoinListener(IDeviceGroupJoinListener listener);
    void unRegisterGroupJoinListener(IDeviceGroupJoinListener listener);
    void removeAllGroupJoinListener();
    void fireDevGroupJoin(long meshId, String[] devId);
    void filterMeshDevices(long homeId, long meshId, List<String> devIds, Business.ResultListener listener);
}
