/*
 * Lists and creates the signed-in user's homes through two session-bound cloud calls. Each method
 * builds its request, sends it asynchronously, and passes either the parsed result or the
 * response's error code and message straight to the caller's callback; neither method writes
 * anything to a cache.
 */
package com.tuya.sdk.home;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.ITuyaHomeManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

import java.util.ArrayList;

/**
 * The user's homes in the cloud: list and create.
 */
public class TuyaHomeManager implements ITuyaHomeManager {
    static final String API_LIST = "tuya.m.location.list";
    static final String API_ADD = "tuya.m.location.add";

    @Override
    public void queryHomeList(final ITuyaGetHomeListCallback callback) {
        ApiParams params = new ApiParams(API_LIST, "1.0");
        params.setSessionRequire(true);
        // The response body is parsed as a list of HomeBean, and the callback receives that list
        // as it is.
        new Business().asyncArrayList(params, HomeBean.class, new Business.ResultListener<ArrayList<HomeBean>>() {
            @Override
            public void onFailure(BusinessResponse response, ArrayList<HomeBean> result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, ArrayList<HomeBean> result, String apiName) {
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public void createHome(String name, String geoName, String lat, String lon, int type,
                           final ITuyaHomeResultCallback callback) {
        ApiParams params = new ApiParams(API_ADD, "1.0");
        params.setSessionRequire(true);
        params.putPostData("name", name);
        params.putPostData("geoName", geoName);
        params.putPostData("lat", lat);
        params.putPostData("lon", lon);
        // type is sent as a number next to the name and location fields; lat and lon are sent as
        // the strings given.
        params.putPostData("type", type);
        // On success the new home comes back parsed as one HomeBean.
        new Business().asyncRequest(params, HomeBean.class, new Business.ResultListener<HomeBean>() {
            @Override
            public void onFailure(BusinessResponse response, HomeBean result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, HomeBean result, String apiName) {
                callback.onSuccess(result);
            }
        });
    }
}
