/*
 * Chain step that tells the group pack plugin's listener a pack was edited, using the pack id held
 * in the inherited groupPackBeanExt, then passes its own input on to the next step.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;

public class GroupPackEditTask extends GroupPackTransferTask<Object> {
    public GroupPackEditTask() {
        super(-1, -1, null, null);
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public int execute(Object object) {
        if (groupPackBeanExt != null && !TextUtils.isEmpty(groupPackBeanExt.getGroupPackageId())) {
            // A missing plugin or pack id only skips the notice; the next step still runs and
            // STATE_DONE is returned.
            ITuyaLightingGroupPackPlugin packPlugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
            if (packPlugin != null) {
                packPlugin.getGroupPackManager().getGroupPackListener().onGroupPackEdit(groupPackBeanExt.getGroupPackageId());
            }
        }
        getNextStep().execute(object);
        return TransferStep.STATE_DONE;
    }
}
