/*
 * Removes transferred devices from their old cloud groups as one step in a transfer chain.
 * transferGroups reports state 60 and walks a copy of the FilterGroup list. processNextGroup picks
 * the head group, and removeDevicesFromGroup sends one editGroupDevices request per old group id
 * in that group's map of removed devices, continuing from each network callback. Requests
 * therefore run one after another, a failure is recorded and reported without stopping the walk,
 * and the next step runs once every group is done.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupRemoveTask extends TransferStep<List<FilterGroup>> {
    public GroupRemoveTask(long targetHomeId, long targetAreaId, List oldDevIds, DefaultDeviceTransferListener transferListener) {
        super(targetHomeId, targetAreaId, oldDevIds, transferListener);
    }


    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(List<FilterGroup> object) {
        return transferGroups(object);
    }

    /**
     * Recursion serves as the loop: a null group, or one with no removed devices, is dropped and
     * the next is tried; otherwise the group's removals start and their callbacks come back here.
     * An empty copy ends the walk and passes this.filterGroups, the caller's list, to the next
     * step.
     */
    private void processNextGroup(final ArrayList<FilterGroup> filterGroups) {
        if (filterGroups == null || filterGroups.size() <= 0) {
            getNextStep().execute(this.filterGroups);
            return;
        }
        final FilterGroup groupCacheBean = filterGroups.get(0);
        if (groupCacheBean == null || groupCacheBean.getRemoveSuccessDeviceBeans() == null || groupCacheBean.getRemoveSuccessDeviceBeans().size() <= 0) {
            filterGroups.remove(groupCacheBean);
            processNextGroup(filterGroups);
            return;
        }

        // Copied so that removing finished group ids does not empty the FilterGroup's own map.
        final HashMap<Long, List<ComplexDeviceBean>> resultMap = new HashMap<>(groupCacheBean.getRemoveSuccessDeviceBeans());
        removeDevicesFromGroup(groupCacheBean, filterGroups, resultMap);
    }

    private void removeDevicesFromGroup(FilterGroup groupCacheBean, ArrayList<FilterGroup> filterGroups, final HashMap<Long, List<ComplexDeviceBean>> resultMap) {
        if (resultMap == null || resultMap.size() <= 0) {
            filterGroups.remove(groupCacheBean);
            processNextGroup(filterGroups);
            return;
        }

        // Takes whichever entry the iterator yields first; since each handled entry is then
        // removed, entries are processed in HashMap order, not insertion order.
        Map.Entry<Long, List<ComplexDeviceBean>> complexMap = resultMap.entrySet().iterator().next();
        final Long oldGroupId = complexMap.getKey();
        final List<ComplexDeviceBean> groupDevices = complexMap.getValue();
        final List<String> devIds = collectDevIds(groupDevices);
        // entries without a group id are skipped
        if (oldGroupId == 0) {
            resultMap.remove(oldGroupId);
            removeDevicesFromGroup(groupCacheBean, filterGroups, resultMap);
            return;
        }

        groupModel.editGroupDevices(oldGroupId, false, devIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String s) {
                handleSuccess(businessResponse, result, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean result, String s) {
                handleFailure(businessResponse, result, s);
            }

            private void handleSuccess(BusinessResponse businessResponse, Boolean result, String s) {
                // Dropping the finished id before recursing is what advances the walk; without it
                // the same old group would be edited again and again.
                resultMap.remove(oldGroupId);
                removeDevicesFromGroup(groupCacheBean, filterGroups, resultMap);
            }

            private void handleFailure(BusinessResponse businessResponse, Boolean result, String s) {

                for (ComplexDeviceBean bean : groupDevices) {
                    if (bean == null) {
                        continue;
                    }
                    // Each non-null device of this old group gets error type 20.
                    bean.setErrorType(20);
                }
                // The failure is reported per old group, then handled like a success so the
                // remaining groups still get their removal requests.
                transferListener.removeDeviceFromGroupByCloudError(oldGroupId, devIds, businessResponse.getErrorMsg(), businessResponse.getErrorCode());
                resultMap.remove(oldGroupId);
                removeDevicesFromGroup(groupCacheBean, filterGroups, resultMap);
            }
        });

    }

    /**
     * Returns STATE_PASS_ON when there is nothing to do and STATE_DONE when the asynchronous walk
     * has started; 60 is the reported transfer state.
     */
    public int transferGroups(List<FilterGroup> filterGroups) {
        // State 60 goes to the listener on every call, including an empty or null list.
        transferListener.onTransferStateChanged(60);
        this.filterGroups = filterGroups;
        if (filterGroups == null || filterGroups.size() <= 0) {
            getNextStep().execute(filterGroups);
            return TransferStep.STATE_PASS_ON;
        }

        // The walk consumes this copy, so the caller's list stays whole for the next step.
        ArrayList<FilterGroup> groups = new ArrayList<>(filterGroups);
        processNextGroup(groups);
        return TransferStep.STATE_DONE;
    }
}
