/*
 * Adds devices to each FilterGroup's target group on the server, then runs the next step with the
 * original list. For a group that has a target, the devices stored under that group's id in the
 * bind-success map are deduplicated into an id list and sent in one add request. processGroups
 * handles the head of a copied list and recurses from both callbacks, so a failed request still
 * lets the remaining groups and the next step run. Each device ends marked with error type 50 on
 * failure or 100 on success.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

public class GroupDeviceBinder extends TransferStep<List<FilterGroup>> {

    public GroupDeviceBinder(long homeId, long areaId, List<String> devIds,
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
        // Progress 50 is reported before the empty check, so it is sent even when nothing is
        // bound.
        transferListener.onTransferStateChanged(50);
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

    private void processGroups(final ArrayList<FilterGroup> groups) {
        if(groups.size() <= 0){
            TransferStep nextStep = getNextStep();
            nextStep.execute(filterGroups);
            return;
        }
        final FilterGroup filterGroup = groups.get(0);

        // Without a target group there is no id to look up in the bind-success map, so such groups
        // are skipped along with empty ones.
        if(filterGroup == null || filterGroup.getCanBeAddedGroup() == null || filterGroup.getBindSuccessDeviceBeans() == null
                || filterGroup.getBindSuccessDeviceBeans().size() <= 0){
            groups.remove(filterGroup);
            processGroups(groups);

            return;
        }


        final GroupBean group = filterGroup.getCanBeAddedGroup();
        // The map is keyed by group id. For a map {G1: [a, b, a]} with target G1, the request
        // carries [a, b]; a target id absent from the map yields an empty list.
        final List<ComplexDeviceBean> devices = filterGroup.getBindSuccessDeviceBeans().get(group.getId());
        final List<String> deviceIds = collectDevIds(devices);

        // An empty id list skips the request instead of sending an edit with no devices.
        if(deviceIds.isEmpty()) {
            groups.remove(filterGroup);
            processGroups(groups);
            return;
        }

        // The true flag makes this an add, where GroupDeviceRemover passes false.
        groupModel.editGroupDevices(group.getId(), true, deviceIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if(devices != null) {
                    for(ComplexDeviceBean deviceBean : devices) {
                        if(deviceBean == null) {
                            continue;
                        }

                        //设置：加入新组失败
                        deviceBean.setErrorType(50);
                    }
                }
                transferListener.bindDeviceToGroupByGroupError(group.getId(),
                        deviceIds,
                        businessResponse.getErrorMsg(),
                        businessResponse.getErrorCode());
                groups.remove(filterGroup);
                processGroups(groups);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                if(devices != null) {
                    ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
                    for(ComplexDeviceBean deviceBean : devices) {
                        if(deviceBean == null) {
                            continue;
                        }
                        //设置：加入新组成功
                        deviceBean.setErrorType(100);
                        // When the device plugin and its data instance are available, the locally
                        // held DeviceBean is also flagged with master group join status 1. Devices
                        // not found there are left unchanged.
                        if(devicePlugin != null && devicePlugin.getDataInstance() != null) {
                            DeviceBean deviceDbBean = devicePlugin.getDataInstance().getDeviceBean(deviceBean.devId);
                            if (null != deviceDbBean) {
                                deviceDbBean.setMasterGroupJoinStatus(1);
                            }
                        }
                    }
                }
                groups.remove(filterGroup);
                processGroups(groups);
            }
        });

    }
}
