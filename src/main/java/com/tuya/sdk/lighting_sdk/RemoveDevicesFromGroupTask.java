/*
 * Removes devices from groups as a transfer chain step, one group id at a time.
 * executeWithFilterGroups copies the filter groups, and removeNextGroup takes the first of them.
 * removeDevicesFromGroup walks that group's remove-success map of group id to devices, sending one
 * GroupModel edit per entry and recursing from its callback. When the copy is empty, the original
 * filterGroups list, with its devices marked by error type, goes to the next step.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.device.model.GroupModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoveDevicesFromGroupTask extends GroupPackTransferTask {

    public RemoveDevicesFromGroupTask(long homeId, long areaId, List devIds, DefaultDeviceTransferListener listener) {
        super(homeId, areaId, devIds, listener);
    }

    private void removeNextGroup(ArrayList<FilterGroup> groups) {
        // The copy shrinks as groups finish, while the filterGroups field still holds them all for
        // the next step.
        if (groups.size() <= 0) {
            getNextStep().execute(filterGroups);

            return;
        }

        final FilterGroup group = groups.get(0);
        // Groups with nothing to remove are dropped without any request.
        if (group == null || group.getRemoveSuccessDeviceBeans() == null || group.getRemoveSuccessDeviceBeans().size() <= 0) {
            groups.remove(group);
            removeNextGroup(groups);

            return;
        }

        // Copying the map lets finished entries be removed without changing the group's own map.
        // Example: {7:[a,b], 9:[c]} sends a request for group 7, then one for 9 from its callback,
        // then moves on to the next group.
        Map<Long, List<ComplexDeviceBean>> beans = new HashMap<>(group.getRemoveSuccessDeviceBeans());
        removeDevicesFromGroup(groups, group, beans);
    }

    private void removeDevicesFromGroup(final ArrayList<FilterGroup> groups, final FilterGroup group, final Map<Long, List<ComplexDeviceBean>> beans) {
        if (beans == null || beans.isEmpty()) {
            groups.remove(group);
            removeNextGroup(groups);

            return;
        }

        Iterator<Map.Entry<Long, List<ComplexDeviceBean>>> iterator = beans.entrySet().iterator();
        if (!iterator.hasNext()) {
            groups.remove(group);
            removeNextGroup(groups);

            return;
        }

        Map.Entry<Long, List<ComplexDeviceBean>> entry = iterator.next();
        final Long groupId = entry.getKey();
        final List<ComplexDeviceBean> deviceBeans = entry.getValue();
        final List<String> devIds = collectDevIds(deviceBeans);
        // An entry that yields no ids is skipped without a request.
        if (devIds.isEmpty()) {
            beans.remove(groupId);
            removeDevicesFromGroup(groups, group, beans);
            return;
        }

        GroupModel groupModel = new GroupModel();
        // The next entry is processed only from this callback, so requests run strictly one after
        // another.
        groupModel.editGroupDevices(groupId, false, devIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // A failure marks the entry's devices with error type 60 and reports the group and
                // ids to the listener. The walk still continues with the remaining entries.
                for (ComplexDeviceBean complexDeviceBean : deviceBeans) {
                    if (complexDeviceBean == null) {
                        continue;
                    }
                    complexDeviceBean.setErrorType(60);
                }

                beans.remove(groupId);

                transferListener.bindDeviceToGroupByGroupError(groupId, devIds, bizResponse.getErrorMsg(), bizResponse.getErrorCode());
                removeDevicesFromGroup(groups, group, beans);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // On success each non-null device gets error type 100 before the walk continues.
                for (ComplexDeviceBean complexDeviceBean : deviceBeans) {
                    if (complexDeviceBean == null) {
                        continue;
                    }
                    complexDeviceBean.setErrorType(100);
                }

                beans.remove(groupId);
                removeDevicesFromGroup(groups, group, beans);
            }
        });
    }

    public int executeWithFilterGroups(List<FilterGroup> filterGroups) {
        transferListener.onTransferStateChanged(60);

        this.filterGroups = filterGroups;
        // After state 60 is reported, no groups means the next step gets the same value at once
        // and STATE_PASS_ON is returned. Otherwise STATE_DONE is returned while removal runs
        // asynchronously.
        if (filterGroups == null || filterGroups.size() <= 0) {
            getNextStep().execute(filterGroups);
            return TransferStep.STATE_PASS_ON;
        }

        ArrayList<FilterGroup> groups = new ArrayList<>(filterGroups);
        removeNextGroup(groups);
        return TransferStep.STATE_DONE;
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object o) {
        return executeWithFilterGroups((List) o);
    }
}
