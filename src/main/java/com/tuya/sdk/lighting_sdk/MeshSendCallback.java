/*
 * Handles the result of one group's mesh multicast. A success is counted on the owning
 * LocalControlManager directly, while an error resends the same converted dps as a local Zigbee
 * group publish, and ZigbeeRetryCallback reports that outcome.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.GroupBean;

public class MeshSendCallback implements IResultCallback {
    public final LocalControlManager owner;
    public final GroupBean bean;
    public final String dps;

    public MeshSendCallback(LocalControlManager owner, GroupBean bean, String dps) {
        this.owner = owner;
        this.bean = bean;
        this.dps = dps;
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        // A fresh group instance is created for each retry; the owner's handle cache is not used.
        ITuyaGroup zigbeeGroup = LocalControlManager.getDevicePlugin(owner)
                .newGroupInstance(bean.getId());
        zigbeeGroup.publishZigBeeGroupDpsByLocal(dps, new ZigbeeRetryCallback(this));
    }

    @Override
    public void onSuccess() {
        LocalControlManager.getSuccessCount(owner).getAndIncrement();
        LocalControlManager.finishSend(owner);
    }
}
