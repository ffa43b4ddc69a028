/*
 * Asks GroupManager to sort the step's device ids into filter groups for the home and area, and
 * passes the resulting list to the next step. The method returns STATE_DONE at once; the next step
 * runs later from the listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class FilterMeshDeviceTransferDeal extends TransferStep {

    public static final String DEAL_NAME = "FilterMeshDeviceTransferDeal";

    public final GroupManager filterService;
    public final List<String> meshDeviceIds;

    public FilterMeshDeviceTransferDeal(long homeId, long areaId, List devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        this.meshDeviceIds = devIds;
        this.filterService = GroupManager.getInstance();
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public int execute(Object result) {
        // The input is cast to List<String>, but the filter request uses meshDeviceIds, which is
        // taken from the constructor.
        return filterMeshDevices((List<String>) result);
    }

    public int filterMeshDevices(List<String> remainedIds) {
        //列出全部的目标群组(区域)
        Business.ResultListener<List<FilterGroup>> listener
                = new Business.ResultListener<List<FilterGroup>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, List<FilterGroup> bizData, String apiName) {
                // On failure the error goes to the listener and no later step is called.
                transferListener.onError(businessResponse.getErrorMsg(), businessResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, List<FilterGroup> bizData, String apiName) {
                if (bizData != null && bizData.size() > 0) {
                    // Both branches forward bizData unchanged, so the next step may receive null
                    // or an empty list and must handle either.
                    getNextStep().execute(bizData);
                } else {
                    getNextStep().execute(bizData);
                    //当没有过滤的群组时，直接进行下一步
                }
            }
        };
        filterService.filterMeshDevices(homeId, areaId, meshDeviceIds, listener);
        return TransferStep.STATE_DONE;
    }
}
