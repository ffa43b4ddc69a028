/*
 * Wraps two asynchronous, session-bound server calls at version 1.0. One reports a fence id with
 * an action and answers a Boolean; the other queries the fence list, parsed into TuyaGeoFence
 * objects. Both answer through the ResultListener they are given.
 */
package com.tuya.sdk.geofence;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.sdk.bean.TuyaGeoFence;

import java.util.ArrayList;

public class GeoFenceBusiness extends Business {

    public static final String REPORT_API = "tuya.m.linkage.pass.fence.report";
    public static final String QUERY_API = "tuya.m.linkage.fence.query";

    public void reportFence(String fenceId, String action, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(REPORT_API, "1.0");
        apiParams.setSessionRequire(true);
        // Action values come from callers, such as the "enter" or "exit" strings built by the
        // transition handler.
        apiParams.putPostData("fenceId", fenceId);
        apiParams.putPostData("action", action);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void queryFences(ResultListener<ArrayList<TuyaGeoFence>> resultListener){
        ApiParams apiParams1 = new ApiParams(QUERY_API, "1.0");
        apiParams1.setSessionRequire(true);
        asyncArrayList(apiParams1, TuyaGeoFence.class, resultListener);
    }

}
