/*
 * Creates one new group for each FilterGroup that has devices but no target group yet, stores the
 * created group on it, and then caches the groups and runs the next step. Groups are handled one
 * at a time: processGroups takes the head of a copied list and calls itself again only from the
 * success callback. A failed creation is reported to the listener and ends the run there, so later
 * groups, caching and the next step are not reached.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.List;

public class GroupCreator extends TransferStep<List<FilterGroup>> {

    /**
     * Name and type passed to every group this step creates; the shorter constructor leaves them
     * as an empty name and type 0.
     */
    public String groupName = "";
    public int groupType = 0;

    public GroupCreator(long homeId, long areaId, List<String> devIds,
                        DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    public GroupCreator(long homeId, long areaId, List<String> devIds, String groupName, int groupType,
                        DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        this.groupName = groupName;
        this.groupType = groupType;
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(List<FilterGroup> filterGroups) {
        return transferGroups(filterGroups);
    }

    public int transferGroups(final List<FilterGroup> filterGroups) {
        // Progress is reported as 20 before the input is examined, even when the list is empty.
        transferListener.onTransferStateChanged(20);
        this.filterGroups = filterGroups;
        if (filterGroups == null || filterGroups.size() <= 0) {
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return TransferStep.STATE_PASS_ON;
        } else {
            processGroups(new ArrayList<>(filterGroups));
            return TransferStep.STATE_DONE;
        }

    }

    private void processGroups(final ArrayList<FilterGroup> groups){
        if(groups.size() <= 0){
            //全部处理完后缓存组信息，再执行下一步
            cacheGroups(filterGroups);
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return;
        }

        final FilterGroup filterGroup = groups.get(0);
        // A FilterGroup that already has a target group, or has no devices, needs no new group and
        // is skipped.
        if(filterGroup == null || filterGroup.getDevices() == null || filterGroup.getDevices().size() <= 0 || filterGroup.getCanBeAddedGroup() != null){
            groups.remove(filterGroup);
            processGroups(groups);

            return;
        }

        final List<String> deviceIds = collectDevIds(filterGroup.getDevices());
        groupModel.createNewGroup(homeId, areaId,"", groupType, groupName,
                deviceIds, new Business.ResultListener<GroupBean>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, GroupBean groupBean, String s) {
                        transferListener.onError(businessResponse.getErrorMsg(), businessResponse.getErrorCode());
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, GroupBean groupBean, String s) {
                        ITuyaBlueMeshPlugin plugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
                        // The ITuyaBlueMeshPlugin service must be available here. The new group
                        // takes the mesh id of the first SIG mesh in the list, if there is one.
                        List<SigMeshBean> sigMeshBeenList = plugin.getSigMeshInstance().getSigMeshList();
                        if (sigMeshBeenList != null && sigMeshBeenList.size() > 0) {
                            groupBean.setMeshId(sigMeshBeenList.get(0).getMeshId());
                        }
                        // Setting the target group here is what GroupDeviceBinder,
                        // GroupDeviceRemover and RemovedDeviceRecorder later test for before
                        // acting on a group.
                        filterGroup.setCanBeAddedGroup(groupBean);
                        groups.remove(filterGroup);
                        processGroups(groups);
                    }
                });

    }
}
