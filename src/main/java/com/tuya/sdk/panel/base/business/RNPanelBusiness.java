/*
 * Builds versioned, session-bound API requests that save or read a device property for a given
 * business type. It passes them to the inherited asyncRequest, which delivers the parsed Boolean
 * or Map result to the caller's listener.
 */
package com.tuya.sdk.panel.base.business;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;

import java.util.Map;

/**
 * 处理RN中palen与sdk相交互的相关事务处理
 *
 */
public class RNPanelBusiness extends Business {

    public void saveDeviceProperty(int biztype, String devId, String code, String value, ResultListener<Boolean> listener) {
        // The API name and version "2.0" select the server endpoint; the getter below uses the
        // same version and the same devId/bizType keys.
        ApiParams apiParams = new ApiParams("s.m.dev.property.save", "2.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("bizType", biztype);
        apiParams.putPostData("code", code);
        apiParams.putPostData("value", value);
        // Both calls require a logged-in session.
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void getDeviceProperty(int biztype, String devId, ResultListener<Map> listener) {
        ApiParams apiParams = new ApiParams("s.m.dev.property.get", "2.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("bizType", biztype);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Map.class, listener);
    }
}
