/*
 * Splits the devices of a transfer into those the cloud handles directly and those tied to filter
 * groups that need local handling. executeWithExt asks GroupPackModel for the filter groups of
 * devIds in the current mode. applyFilterGroups writes the cloud device list and the local filter
 * groups into the shared GroupPackBeanExt. onFilterGroupsResult then passes either that ext to a
 * following filter step or the collected local groups to any other next step.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.List;

public class FilterGroupDevicesTask extends GroupPackTransferTask {

    /**
     * Chooses which pair of ext lists is written: the add lists when true, the delete lists when
     * false.
     */
    public boolean addMode = true;

    public FilterGroupDevicesTask(long homeId, String groupPackKey, List<String> devIds, boolean isAddMode, DefaultDeviceTransferListener listener) {
        super(homeId, -1L, devIds, listener);

        this.addMode = isAddMode;
        this.groupPackKey = groupPackKey;
    }

    private void onFilterGroupsResult(ArrayList<FilterGroup> filterGroups, GroupPackBeanExt groupPackBeanExt) {
        applyFilterGroups(groupPackBeanExt, filterGroups);

        // A following filter step gets the same ext, so each step adds its own mode's lists to it.
        // Only a step whose successor is not a filter step turns the ext into a plain FilterGroup
        // list.
        if (getNextStep() instanceof FilterGroupDevicesTask) {
            getNextStep().execute(groupPackBeanExt);
        } else {
            // 将本地需要处理的分组交给下一步
            ArrayList<FilterGroup> filtersToTransfer = new ArrayList<>();
            if (groupPackBeanExt.getFilterGroupsForAddByLocal() != null) {
                filtersToTransfer.addAll(groupPackBeanExt.getFilterGroupsForAddByLocal());
            }
            if (groupPackBeanExt.getFilterGroupsForDeleteByLocal() != null) {
                filtersToTransfer.addAll(groupPackBeanExt.getFilterGroupsForDeleteByLocal());
            }

            getNextStep().execute(filtersToTransfer);
        }
    }


    private void applyFilterGroups(GroupPackBeanExt groupPackBeanExt, ArrayList<FilterGroup> filterGroups) {
        // With no ext or no devices nothing is written, so the ext keeps whatever was set on it
        // before.
        if (groupPackBeanExt == null || devIds == null || devIds.size() <= 0) {
            return;
        }

        // When no groups come back, every device id goes to the cloud list of the current mode.
        if (filterGroups == null || filterGroups.size() <= 0) {
            if (addMode) {
                groupPackBeanExt.setDevicesForAddByCloud(devIds);
            } else {
                groupPackBeanExt.setDevicesForDeleteByCloud(devIds);
            }

            propagateGroupPackBeanExt(groupPackBeanExt);

            return;
        }


        // Works on a copy so devIds stays intact, and each device found in a returned group is
        // taken out of the cloud list. Example: devIds [a,b,c] and one group holding [b] leave
        // [a,c] for the cloud, and the group is kept for local handling.
        ArrayList<String> filterDevIds = new ArrayList<>(devIds);
        for (FilterGroup group : filterGroups) {
            if (group != null && group.getDevices() != null) {
                for (ComplexDeviceBean device : group.getDevices()) {
                    if (filterDevIds.contains(device.getDevId())) {
                        filterDevIds.remove(device.getDevId());
                    }
                }
                // In delete mode a group's devices move to its need-delete list and its device
                // list is cleared.
                if (!addMode) {
                    group.setNeedDeleteDevices(new ArrayList<>(group.getDevices()));
                    group.setDevices(null);
                }
            }
        }

        if (addMode) {
            groupPackBeanExt.setDevicesForAddByCloud(filterDevIds);
            groupPackBeanExt.setFilterGroupsForAddByLocal(filterGroups);
        } else {
            groupPackBeanExt.setDevicesForDeleteByCloud(filterDevIds);
            groupPackBeanExt.setFilterGroupsForDeleteByLocal(filterGroups);
        }

        propagateGroupPackBeanExt(groupPackBeanExt);
    }

    public int executeWithExt(GroupPackBeanExt groupPackBeanExt) {
        ITuyaLightingGroupPackPlugin plugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
        // Returns STATE_DONE after reporting the error, so the caller cannot tell this failure from
        // a started request.
        if (groupPackBeanExt == null || plugin == null) {
            transferListener.onError("", "internal error,ITuyaLightingGroupPackPlugin cannot be null");
            return TransferStep.STATE_DONE;
        }

        // A null or empty device list skips the request and calls onFilterGroupsResult with null
        // groups, where applyFilterGroups returns at once.
        if (devIds != null && devIds.size() > 0) {
            GroupPackModel mPackModel = new GroupPackModel(homeId, groupPackBeanExt.getGroupPackageId());
            mPackModel.getFilteredGroups(devIds, addMode, new ITuyaResultCallback<ArrayList<FilterGroup>>() {
                @Override
                public void onSuccess(ArrayList<FilterGroup> groups) {
                    // A null result reports an error and stops the chain. An empty list is treated
                    // as no groups.
                    if (groups == null) {
                        transferListener.onError("", "internal error,filterMeshDevicesInGroupPack result cannot be null");
                        return;
                    }

                    onFilterGroupsResult(groups, groupPackBeanExt);
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    transferListener.onError(errorCode, errorMessage);
                }
            });
        } else {
            onFilterGroupsResult(null, groupPackBeanExt);
        }
        return TransferStep.STATE_DONE;
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object o) {
        return executeWithExt((GroupPackBeanExt) o);
    }
}
