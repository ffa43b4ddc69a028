/*
 * Loads an existing group pack as a transfer chain step. execute takes the pack id and the plugin
 * fetches that pack's info. On success the result is converted into a GroupPackBeanExt, given to
 * propagateGroupPackBeanExt and then passed to the next step. Request errors go to the listener
 * and end the chain.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

public class GetGroupPackInfoTask extends GroupPackTransferTask {
    public String groupPackId;

    public GetGroupPackInfoTask(long homeId, String groupPackId, DefaultDeviceTransferListener listener) {
        super(homeId, -1L, null, listener);
        this.groupPackId = groupPackId;
    }

    /**
     * Looks up the ITuyaLightingGroupPackPlugin service on each call and builds a pack instance
     * for homeId and the given id. The result arrives asynchronously, after executeWithGroupPackId
     * has returned.
     */
    private void getGroupPackInfo(String groupPackId) {
        ITuyaLightingGroupPackPlugin plugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);

        plugin.newGroupPackInstance(homeId, groupPackId).getPackedGroupInfo(new ITuyaResultCallback<GroupPackBean>() {
            @Override
            public void onSuccess(GroupPackBean groupPackage) {
                GroupPackBeanExt groupPackBeanExt = GroupPackUtils.toGroupPackBeanExt(groupPackage);
                propagateGroupPackBeanExt(GroupPackUtils.toGroupPackBeanExt(groupPackage));
                getNextStep().execute(groupPackBeanExt);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                transferListener.onError(errorCode, errorMessage);
            }
        });
    }


    public int executeWithGroupPackId(String groupPackId) {
        // The id passed to execute replaces the one given to the constructor.
        this.groupPackId = groupPackId;
        // An empty or null id reports an error and stops the chain, yet still returns STATE_DONE.
        if (TextUtils.isEmpty(groupPackId)) {
            transferListener.onError("", "internal error,groupPackId cannot be null");

        } else {
            getGroupPackInfo(this.groupPackId);
        }
        return TransferStep.STATE_DONE;
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object o) {
        return executeWithGroupPackId((String) o);
    }
}
