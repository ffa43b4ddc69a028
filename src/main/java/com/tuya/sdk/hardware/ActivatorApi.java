/*
 * Builds each request as ApiParams with a session required and sends it through Business. Results
 * go asynchronously to a ResultListener, except that the token look-up also has a blocking form
 * that returns a BusinessResult.
 */
package com.tuya.sdk.hardware;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.home.sdk.bean.ActiveDmDeviceBean;
import com.tuya.smart.home.sdk.bean.EnvBean;
import com.tuya.smart.interior.config.bean.ConfigDevResp;

import java.util.Map;

/**
 * The cloud calls of pairing: the devices that registered with a token, the registration of a
 * multi-mode device, the environment secret, and a new device's location.
 */
public class ActivatorApi extends Business {
    /** The name that 003's BLE business uses for the same look-up. */
    public static final String DEVICE_LIST_TOKEN = "tuya.m.device.list.token";
    /**
     * API names for activation, environment and location; each goes with version "1.0".
     */
    public static final String DEVICE_ACTIVE = "activator.device.active";
    public static final String ENV_GET = "activator.env.get";
    public static final String DEVICE_LOCATION = "activator.device.location.report";

    /**
     * Both token look-ups build their params here, so the blocking and the async form send the
     * same API, version "3.0", session flag and token.
     */
    private static ApiParams tokenParams(String token) {
        ApiParams apiParams = new ApiParams(DEVICE_LIST_TOKEN, "3.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        return apiParams;
    }

    /**
     * Blocks until the cloud answers; for polling threads only.
     */
    public BusinessResult<ConfigDevResp> queryDevicesByToken(String token) {
        return syncRequest(tokenParams(token), ConfigDevResp.class);
    }

    public void queryDevicesByToken(String token, ResultListener<ConfigDevResp> listener) {
        asyncRequest(tokenParams(token), ConfigDevResp.class, listener);
    }

    /**
     * Each map entry is posted unchanged as a form field, so the caller's keys must be the ones
     * the API expects; an empty map sends no post fields.
     */
    public void activeDmDevice(Map<String, Object> params, ResultListener<ActiveDmDeviceBean> listener) {
        ApiParams apiParams = new ApiParams(DEVICE_ACTIVE, "1.0");
        apiParams.setSessionRequire(true);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            apiParams.putPostData(entry.getKey(), entry.getValue());
        }
        asyncRequest(apiParams, ActiveDmDeviceBean.class, listener);
    }

    public void getEnv(ResultListener<EnvBean> listener) {
        ApiParams apiParams = new ApiParams(ENV_GET, "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, EnvBean.class, listener);
    }

    /**
     * Latitude and longitude go as strings, exactly as given, and the answer is parsed as a
     * boolean.
     */
    public void reportLocation(String devId, String lat, String lon, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(DEVICE_LOCATION, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("lat", lat);
        apiParams.putPostData("lon", lon);
        asyncRequestBoolean(apiParams, listener);
    }
}
