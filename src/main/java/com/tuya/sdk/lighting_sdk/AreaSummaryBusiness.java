/*
 * Fetches DP transfer rules and per-area device summaries from the cloud. Each call makes one
 * asynchronous request whose parsed result goes to the caller's listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.AreaDeviceSummaryBean;
import com.tuya.smart.lighting.sdk.bean.DpTransferBean;

import java.util.ArrayList;

public class AreaSummaryBusiness extends Business {

    public static final String DP_RULE_LIST_API = "tuya.m.cl.dp.rule.list";

    public static final String AREA_DEVICE_SUMMARY_API = "tuya.m.cl.area.device.summary";

    /**
     * No gid and no post fields are sent; only the session requirement is set.
     */
    public void getDpRules(final ResultListener<DpTransferBean> resultListener) {
        ApiParams apiParams = new ApiParams(DP_RULE_LIST_API, "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, DpTransferBean.class, resultListener);
    }

    public void getAreaDeviceSummary(long areaId,long projectId,final ResultListener<ArrayList<AreaDeviceSummaryBean>> resultListener) {
        ApiParams apiParams = new ApiParams(AREA_DEVICE_SUMMARY_API, "1.0");
        // -1 means no area filter
        if (areaId != -1) {
            apiParams.putPostData("areaId", areaId);
        }
        // projectId is used as the request gid. Unlike getDpRules, this request is not marked
        // session-required.
        apiParams.setGid(projectId);
        asyncArrayList(apiParams, AreaDeviceSummaryBean.class, resultListener);
    }

}
