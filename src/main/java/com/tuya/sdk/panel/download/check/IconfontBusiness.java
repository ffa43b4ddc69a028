/*
 * Wraps two session-bound API calls. The first returns the current icon font version, taken from
 * the response's "version" field. The second returns a CssTtfBean describing the font for the
 * given type.
 */
package com.tuya.sdk.panel.download.check;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.panel.bean.CssTtfBean;

public class IconfontBusiness extends Business {

    public void getIconfontVersion(ResultListener<String> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.iconfont.version.get","1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, String.class, "version", resultListener);
    }
    public void getTTF(String type, ResultListener<CssTtfBean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cssttf.get","1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("type", type);
        asyncRequest(apiParams, CssTtfBean.class, resultListener);
    }
}
