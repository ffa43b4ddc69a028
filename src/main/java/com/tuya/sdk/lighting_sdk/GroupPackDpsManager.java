/*
 * Gives one group pack the standard area dps control: control sends the dps JSON through a
 * GroupPackModel built from the home id and the pack's id, and getDps reads the dps already held
 * on the pack bean rather than asking the server.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.api.ILightingGroupPackDpsManager;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.sdk.api.IResultCallback;

public class GroupPackDpsManager extends StandardAreaDpsManager implements ILightingGroupPackDpsManager {
    public final GroupPackModel packApi;
    public GroupPackBean groupPack;

    public GroupPackDpsManager(long homeId, GroupPackBean bean) {
        super();
        // A null bean is rejected here, before bean.getGroupPackageId() is read below, so a bad
        // argument fails with a clear message and not a NullPointerException.
        if (bean != null) {
            this.groupPack = bean;
        } else throw new IllegalArgumentException("groupPackBean cannot be null");
        packApi = new GroupPackModel(homeId, bean.getGroupPackageId());
    }

    @Override
    public void control(String dpsJson, IResultCallback callback) {
        packApi.controlGroupPack(dpsJson, callback);
    }

    @Override
    public void onDestroy() {

    }

    /**
     * 返回组包的 dps，组包为空时返回空字符串
     */
    @Override
    public String getDps() {
        return groupPack != null ? groupPack.getDps() : "";
    }


}
