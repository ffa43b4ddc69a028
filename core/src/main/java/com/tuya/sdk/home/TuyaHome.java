/*
 * Works on a single home, fixed by the id it was built with. Reads go to the device data manager:
 * getHomeBean returns the cached bean and getHomeDetail has the manager fetch the detail, relaying
 * its result or error. Rename and dismiss post to the cloud through call, which runs an optional
 * cache update before reporting success, so a caller that reads getHomeBean inside its callback
 * already sees the new values.
 */
package com.tuya.sdk.home;

import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

/**
 * One home: its detail from the cloud (which fills the device data), rename and dismiss.
 */
public class TuyaHome implements ITuyaHome {
    static final String API_UPDATE = "tuya.m.location.update";
    static final String API_DELETE = "tuya.m.location.delete";

    private final long homeId;

    public TuyaHome(long homeId) {
        this.homeId = homeId;
    }

    @Override
    public HomeBean getHomeBean() {
        return TuyaDeviceDataManager.getInstance().getHomeBean(homeId);
    }

    @Override
    public void getHomeDetail(final ITuyaHomeResultCallback callback) {
        // Only relays the outcome; fetching and storing the detail are left to the manager.
        TuyaDeviceDataManager.getInstance().requestHomeDetail(homeId, new ITuyaDataCallback<HomeBean>() {
            @Override
            public void onSuccess(HomeBean result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void updateHome(final String name, final String geoName, final String lat, final String lon, IResultCallback callback) {
        ApiParams params = params(API_UPDATE);
        params.putPostData("name", name);
        params.putPostData("geoName", geoName);
        params.putPostData("lat", lat);
        params.putPostData("lon", lon);
        // The cached home is changed only after the cloud accepts the update; on failure it keeps
        // its old values.
        call(params, callback, new Runnable() {
            @Override
            public void run() {
                HomeBean home = getHomeBean();
                if (home != null) {
                    home.setName(name);
                    home.setGeoName(geoName);
                    // lat and lon travel as strings in the request but the bean holds doubles, so
                    // "30.27" is stored as 30.27.
                    home.setLat(Double.parseDouble(lat));
                    home.setLon(Double.parseDouble(lon));
                }
            }
        });
    }

    @Override
    public void dismissHome(String name, IResultCallback callback) {
        // The request carries only what params adds, and no cache update runs on success.
        call(params(API_DELETE), callback, null);
    }

    /**
     * Every request for this home needs a session and carries the home id twice, as the gid and as
     * the homeId post field.
     */
    private ApiParams params(String api) {
        ApiParams params = new ApiParams(api, "1.0");
        params.setSessionRequire(true);
        params.setGid(homeId);
        params.putPostData("homeId", homeId);
        return params;
    }

    public static void call(ApiParams params, final IResultCallback callback, final Runnable onSuccess) {
        new Business().asyncRequestBoolean(params, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String apiName) {
                // The cache update runs before callback.onSuccess so the caller sees the new
                // state; a null runnable just reports success.
                if (onSuccess != null) {
                    onSuccess.run();
                }
                callback.onSuccess();
            }
        });
    }
}
