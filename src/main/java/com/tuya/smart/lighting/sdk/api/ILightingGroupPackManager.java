/*
 * Lists packed groups of an area page by page, optionally filtered by a keyword. It creates a
 * packed group from ComplexDeviceBean devices with a default group code, reporting progress to a
 * transfer listener. It also keeps group pack listeners through register, unregister and clear
 * calls, and returns the current listener.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.anno.GroupPackType;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackListBean;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import java.util.List;

public interface ILightingGroupPackManager {
    void getPackedGroupList(long areaId, int pageIndex, String keyword, ITuyaResultCallback<GroupPackListBean> callback);
    /**
     * defaultGroupCode is a String constrained by the GroupPackType annotation, which tools can
     * check at compile time.
     */
    void createPackedGroup(long areaId, long currentHomeId, String groupName, List<ComplexDeviceBean> deviceList, @GroupPackType String defaultGroupCode, DefaultDeviceTransferListener callback);
    void registerGroupPackListener(ILightingGroupPackListener groupPackListener);
    void unRegisterGroupPackListener(ILightingGroupPackListener groupPackListener);
    void clearGroupPackListener();
    /**
     * Returns a single listener, even though registration takes listeners one by one.
     */
    ILightingGroupPackListener getGroupPackListener();
}
