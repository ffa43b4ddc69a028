/*
 * Creates a group pack as one step of a transfer chain. Given a non-empty device id list, it asks
 * GroupPackModel to add a pack with this task's area, name and type. The returned GroupPackBean is
 * converted into a GroupPackBeanExt, handed to propagateGroupPackBeanExt and then passed to the
 * next step's execute. Request errors go straight to the listener and end the chain.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.anno.GroupPackType;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class CreateGroupPackTask extends GroupPackTransferTask {
    @GroupPackType
    public String groupPackType;

    public String name;

    public CreateGroupPackTask(long homeId, long areaId, List<String> devIds, String groupPackName, @GroupPackType String groupPackType, DefaultDeviceTransferListener listener) {
        super(homeId, areaId, devIds, listener);

        this.name = "";
        this.name = groupPackName;
        this.groupPackType = groupPackType;
    }

    private void createGroupPack() {
        GroupPackModel GroupPackModel = new GroupPackModel(homeId);
        GroupPackModel.addGroupPack(areaId, name, groupPackType, new ITuyaResultCallback<GroupPackBean>() {
            @Override
            public void onSuccess(GroupPackBean result) {
                GroupPackBeanExt groupPackBeanExt = GroupPackUtils.toGroupPackBeanExt(result);
                propagateGroupPackBeanExt(GroupPackUtils.toGroupPackBeanExt(result));
                getNextStep().execute(groupPackBeanExt);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                transferListener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Reports state 20 before any check. It returns STATE_DONE as soon as the request has started,
     * before its result arrives. A null or empty argument list returns STATE_PASS_ON and sends no
     * request.
     */
    public int executeWithDevIds(List<String> devIds) {
        transferListener.onTransferStateChanged(20);

        if (devIds != null && devIds.size() > 0) {
            createGroupPack();
            return TransferStep.STATE_DONE;
        }

        return TransferStep.STATE_PASS_ON;
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object o) {
        return executeWithDevIds((List) o);
    }
}
