/*
 * Wraps two asynchronous API calls made through the Business base class, both with
 * setSessionRequire(true). One fetches the UiBean for a UI package by id, type and phase. The
 * other fetches a product's i18n payload as a raw string. Results come back through the given
 * listener.
 */
package com.tuya.sdk.panel.download;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.panel.bean.UiBean;

public class GwUpdateBussiness extends  Business{

    private static final String TUYA_GW_UI_UPGRADE = "s.m.ui.upgrade";

    public void updateGWUI(String uiId, String uiType, String uiPhase, ResultListener<UiBean> listener){
        ApiParams apiParams = new ApiParams(TUYA_GW_UI_UPGRADE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uiId", uiId);
        apiParams.putPostData("uiType", uiType);
        apiParams.putPostData("uiPhase", uiPhase);
        asyncRequest(apiParams, UiBean.class, listener);
    }

    public void getI18n(String productId, ResultListener<String> listener){
        ApiParams apiParams = new ApiParams("tuya.m.i18n.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("productId", productId);
        // These fields are fixed on every i18n request: module name "h5", endId 2 and osId 0.
        apiParams.putPostData("moduleName", "h5");
        apiParams.putPostData("endId", 2);
        apiParams.putPostData("osId", 0);
        asyncRequest(apiParams, String.class, listener);
    }

}
