/*
 * Builds one server request per device operation and sends it through the inherited asyncRequest
 * or syncRequest. The operations cover registering and activating a Bluetooth device, reporting
 * data points, fetching config by token, checking bind state, updating version info, fetching auth
 * keys, certificate and random-number checks, and reading server time. Each method fills an
 * ApiParams with an API name, a version and post fields, then hands it to the base class with the
 * expected result type. Register, activate and auth-key calls also tag the request with the
 * current home id from TuyaBleManager.INSTANCE.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.SecurityRandomEncrypt;
import com.tuya.sdk.ble.core.connect.bean.SecurityServerCert;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.Business.ResultListener;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.interior.config.bean.ConfigDevResp;

import java.util.HashMap;

/**
 * Holds no state of its own, so one instance can issue any number of these requests.
 */
public class DeviceBleBusiness extends Business {
    public static final String REGISTER_API = "tuya.m.device.register";
    public static final String ACTIVE_API = "tuya.m.device.active";
    public static final String DP_REPORT_API = "tuya.m.device.dp.report";
    public static final String DP_BATCH_REPORT_API = "tuya.m.device.dp.batchreport";
    public static final String TOKEN_LIST_API = "tuya.m.device.list.token";
    public static final String UPDATE_API = "tuya.m.device.update";
    public static final String LOCATION_UPDATE_API = "s.m.gw.location.update";

    /**
     * The wifiActive flag picks both the API version and how the auth key is encoded; a
     * 40-character key on the 2.0 path is cut to its first 32 characters, while the 1.0 path
     * replaces the key with MD5Util.md5AsBase64For16 of it.
     */
    public void registerDevice(boolean wifiActive, String uuid, String authKey, String productKey, String address, ResultListener<BLERegisterBean> listener){
        ApiParams params;
        if (wifiActive) {
            params = new ApiParams(REGISTER_API, "2.0");
            // Calls length() on authKey, so a null key throws NullPointerException on this path.
            if (authKey.length() > 32) {
                authKey = authKey.substring(0, 32);
            }
        } else {
            params = new ApiParams(REGISTER_API, "1.0");
            authKey = MD5Util.md5AsBase64For16(authKey);
        }
        // Unlike most requests here, registration never calls setSessionRequire, so it keeps
        // whatever default ApiParams has.
        params.setGid(TuyaBleManager.INSTANCE.getHomeId());
        params.putPostData("uuid", uuid);
        params.putPostData("encryptedAuthKey", authKey);
        params.putPostData("productKey", productKey);
        params.putPostData("mac", address);
        // The same fixed ability value of 5 is sent on both paths.
        params.putPostData("ability", 5);
        asyncRequest(params, BLERegisterBean.class, listener);
    }

    /**
     * Uses version 4.0 when wifiActive and 2.0 otherwise, with the same auth-key trimming or
     * hashing as registerDevice; isShare and options are sent only on the 4.0 path.
     */
    public void activeDevice(boolean wifiActive, String devId, String authKey, String productKey, String pv, String sv, String mcuVer, boolean isShare, ResultListener<BLEActiveBean> listener) {
        ApiParams params;
        if (wifiActive) {
            params = new ApiParams(ACTIVE_API, "4.0");
            if (authKey.length() > 32) {
                authKey = authKey.substring(0, 32);
            }
            params.putPostData("isShare", isShare);
            // With an empty or null mcuVer the options field is sent as an empty string; with
            // mcuVer "1.2" it becomes the JSON text {"mcuVer":"1.2"}.
            String options = "";
            if (!TextUtils.isEmpty(mcuVer)) {
                HashMap<String, String> optionsMap = new HashMap<>();
                optionsMap.put("mcuVer", mcuVer);
                options = JSON.toJSONString(optionsMap);
            }
            params.putPostData("options", options);
        } else {
            params = new ApiParams(ACTIVE_API, "2.0");
            authKey = MD5Util.md5AsBase64For16(authKey);
        }
        params.setGid(TuyaBleManager.INSTANCE.getHomeId());
        params.setSessionRequire(true);
        params.putPostData("devId", devId);
        params.putPostData("encryptedAuthKey", authKey);
        params.putPostData("productKey", productKey);
        params.putPostData("pv", pv);
        params.putPostData("sv", sv);
        params.putPostData("ability", 5);
        // Sends the phone's time zone, together with bindUser true and the same ability value as
        // registration.
        params.putPostData("timeZone", TyCommonUtil.getTimeZone());
        params.putPostData("bindUser", true);
        asyncRequest(params, BLEActiveBean.class, listener);
    }

    /**
     * Sends the dps string as given, without parsing it.
     */
    public void reportDps(String devId, String dps, int timestamp, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(DP_REPORT_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dps", dps);
        // A timestamp of 0 means no time is sent, so the dpsTime field is left out.
        if (timestamp != 0) {
            apiParams.putPostData("dpsTime", timestamp);
        }
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void batchReportDps(String gwId, String devId, String batchDps, ResultListener<Boolean> listener) {
        // Logs every argument, including the full batchDps payload, before sending.
        L.d("Business", "bleBatchDpsReport() called with: gwId = [" + gwId + "], devId = [" + devId + "], dps = [" + batchDps + "], listener = [" + listener + "]");
        ApiParams apiParams = new ApiParams(DP_BATCH_REPORT_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("gwId", gwId);
        apiParams.putPostData("batchDps", batchDps);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Version 3.0 of the token list API, with the result read as a ConfigDevResp.
     */
    public void fetchDevConfigByToken(String token, ResultListener<ConfigDevResp> listener) {
        ApiParams params = new ApiParams(TOKEN_LIST_API, "3.0");
        params.setSessionRequire(true);
        params.putPostData("token", token);
        asyncRequest(params, ConfigDevResp.class, listener);
    }

    public void queryBindStatusAsync(String uuid, String protocolHeadEncrypt, ResultListener<Boolean> listener) {
        ApiParams params = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        params.setSessionRequire(true);
        params.putPostData("uuid", uuid);
        params.putPostData("encryptValue", protocolHeadEncrypt);
        asyncRequest(params, Boolean.class, listener);
    }

    /**
     * Sends the same request as queryBindStatusAsync but returns the BusinessResult through
     * syncRequest instead of a listener.
     */
    public BusinessResult<Boolean> queryBindStatusSync(String uuid, String protocolHeadEncrypt) {
        ApiParams params = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        params.setSessionRequire(true);
        params.putPostData("uuid", uuid);
        params.putPostData("encryptValue", protocolHeadEncrypt);
        return syncRequest(params, Boolean.class);
    }

    public void updateDevice(String deviceId, String softVer, String protocolVer, String mcuVer, ResultListener<Boolean> listener) {
        ApiParams params = new ApiParams(UPDATE_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("devId", deviceId);
        params.putPostData("softVer", softVer);
        params.putPostData("protocolVer", protocolVer);
        // An empty or null mcuVer leaves the field out instead of sending it blank.
        if (!TextUtils.isEmpty(mcuVer)) {
            params.putPostData("mcuVer", mcuVer);
        }
        asyncRequest(params, Boolean.class, listener);
    }

    public void getAuthKey(String deviceId, ResultListener<AuthKeyBean> listener) {
        ApiParams params = new ApiParams("tuya.m.device.auth.key.get", "1.0");
        params.setSessionRequire(true);
        params.setGid(TuyaBleManager.INSTANCE.getHomeId());
        // The device id is sent under the key uuid.
        params.putPostData("uuid", deviceId);
        asyncRequest(params, AuthKeyBean.class, listener);
    }

    /**
     * 更新网关位置
     */
    public void updateLocation(String gwId) {
        ApiParams params = new ApiParams(LOCATION_UPDATE_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("gwId", gwId);
        // No listener is passed, so the caller never sees the outcome.
        asyncRequest(params);
    }

    // 获取服务器证书
    public void fetchServerCert(ResultListener<SecurityServerCert> listener) {
        ApiParams params = new ApiParams("tuya.device.sec.servercert.fetch", "1.0");
        params.setSessionRequire(true);
        asyncRequest(params, SecurityServerCert.class, listener);
    }

    // 随机数加密
    public void encryptRandom(String random, ResultListener<SecurityRandomEncrypt> listener) {
        ApiParams params = new ApiParams("tuya.device.sec.random.encrypt", "1.0");
        params.setSessionRequire(true);
        // The random value goes to the server unchanged, and a SecurityRandomEncrypt comes back.
        params.putPostData("random", random);
        asyncRequest(params, SecurityRandomEncrypt.class, listener);
    }

    // 服务器认证设备端证书
    public void validateDevCert(String devCert, String devUuid, ResultListener<String> listener) {
        ApiParams params = new ApiParams("tuya.device.sec.devcert.validate", "1.0");
        params.setSessionRequire(true);
        params.putPostData("uuid", devUuid);
        params.putPostData("devCert", devCert);
        // The server's answer is read as a plain String.
        asyncRequest(params, String.class, listener);
    }

    // 服务器认证设备端加密的随机数
    public void validatePpk(String devUuid, String originRandom, String encryptRandom, ResultListener<Boolean> listener) {
        ApiParams params = new ApiParams("tuya.device.sec.devcert.ppk.validate", "1.0");
        params.setSessionRequire(true);
        params.putPostData("uuid", devUuid);
        // Sends both the original random and the device's encrypted copy, so the server can
        // compare them.
        params.putPostData("random", originRandom);
        params.putPostData("encryptedRandom", encryptRandom);
        asyncRequest(params, Boolean.class, listener);
    }

    // 获取时间
    public void getServerTime(ResultListener<Long> listener) {
        ApiParams params = new ApiParams("atop.public.gettime", "1.0");
        // The only request here that turns the session requirement off.
        params.setSessionRequire(false);
        // Also the only call that passes an extra key, "time", to asyncRequest along with the Long
        // result type.
        asyncRequest(params, Long.class, "time", listener);
    }
}
