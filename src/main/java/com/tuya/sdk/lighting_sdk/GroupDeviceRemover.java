/*
 * Removes devices from each FilterGroup's target group on the server, taking the devices stored
 * under that group's id in the remove-success map. Like GroupDeviceBinder, it processes a copied
 * list one group at a time and recurses from both callbacks, so failures do not stop the chain.
 * Each device is marked with error type 60 on failure or 100 on success. Failures are reported
 * through the same bindDeviceToGroupByGroupError callback that binding uses.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

public class GroupDeviceRemover extends TransferStep<List<FilterGroup>> {

    public GroupDeviceRemover(long homeId, long areaId, List<String> devIds,
                          DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(List<FilterGroup> filterGroups) {
        return transferGroups(filterGroups);
    }

    public int transferGroups(final List<FilterGroup> filterGroups) {
        // Progress 60 is reported before the empty check, so it is sent even when nothing is
        // removed.
        transferListener.onTransferStateChanged(60);
        this.filterGroups = filterGroups;
        if (filterGroups == null || filterGroups.size() <= 0) {
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            // The empty case returns STATE_DONE after running the next step itself, so dispatch
            // stops here rather than forwarding.
            return TransferStep.STATE_DONE;
        } else {
            // The copy is drained by processGroups, while the field keeps the full list for the
            // next step.
            processGroups(new ArrayList<>(filterGroups));
            return TransferStep.STATE_DONE;
        }
    }

    private void processGroups(final ArrayList<FilterGroup> groups) {
        if(groups.size() <= 0){
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return;
        }

        final FilterGroup filterGroup = groups.get(0);
        // Groups lacking a target group or remove-success entries have nothing to remove and are
        // dropped.
        if(filterGroup == null || filterGroup.getCanBeAddedGroup() == null || filterGroup.getRemoveSuccessDeviceBeans() == null
                || filterGroup.getRemoveSuccessDeviceBeans().size() <= 0){
            groups.remove(filterGroup);
            processGroups(groups);

            return;
        }

        final GroupBean group = filterGroup.getCanBeAddedGroup();
        // Devices are looked up by the target group's id. A missing key gives an empty id list,
        // and the group is then skipped without a request.
        final List<ComplexDeviceBean> devices = filterGroup.getRemoveSuccessDeviceBeans().get(group.getId());
        final List<String> deviceIds = collectDevIds(devices);

        if(deviceIds.isEmpty()) {
            groups.remove(filterGroup);
            processGroups(groups);
            return;
        }

        // The false flag makes this a removal from the group.
        groupModel.editGroupDevices(group.getId(), false, deviceIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if(devices != null) {
                    for(ComplexDeviceBean deviceBean : devices) {
                        if(deviceBean == null) {
                            continue;
                        }
                        //设置：此设备从这个组中移除失败
                        deviceBean.setErrorType(60);
                    }
                }

                transferListener.bindDeviceToGroupByGroupError(group.getId(), deviceIds,
                        businessResponse.getErrorMsg(), businessResponse.getErrorCode());
                groups.remove(filterGroup);
                processGroups(groups);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if(devices != null) {
                    for(ComplexDeviceBean deviceBean : devices) {
                        if(deviceBean == null) {
                            continue;
                        }
                        //设置：此设备从这个组中移除成功
                        deviceBean.setErrorType(100);
                    }
                }
                groups.remove(filterGroup);
                processGroups(groups);
            }
        });
    }
}
