/*
 * Wraps the cloud API calls used while adding and managing Bluetooth devices. Each method fills an
 * ApiParams with an API name, a version and post fields, then passes it to the inherited
 * asyncRequest, which delivers the parsed result to the listener, or to syncRequest, which returns
 * it. The class keeps no state of its own. For registration, activation and auth key lookup, the
 * home id is read from the BLE manager singleton at call time. Where a version flag is passed, it
 * chooses both the API version and how the auth key is shaped before sending.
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

public class BleDeviceBusiness extends Business {

    /**
     * 注册设备
     */
    public static final String REGISTER_API = "tuya.m.device.register";
    /**
     * 设备激活
     */
    public static final String ACTIVE_API = "tuya.m.device.active";
    /**
     * 设备上报dp点
     */
    public static final String DP_REPORT_API = "tuya.m.device.dp.report";

    /**
     * 设备上报dp过滤有效数据点
     */
    public static final String DP_REPORT_FILTER_API = "tuya.m.device.dp.report.filter";

    /**
     * 批量设备上报dp点
     */
    public static final String DP_BATCH_REPORT_API = "tuya.m.device.dp.batchreport";
    /**
     * 设备列表出参token
     */
    public static final String DEVICE_LIST_TOKEN_API = "tuya.m.device.list.token";
    /**
     * 更新设备状态
     */
    public static final String DEVICE_UPDATE_API = "tuya.m.device.update";
    /**
     * 更新网关经纬度
     */
    public static final String GW_LOCATION_UPDATE_API = "s.m.gw.location.update";

    /**
     * 获取服务器时区时间戳
     *
     * @param listener
     */
    public void getServerTime(ResultListener<Long> listener) {
        // This is the one request here that sets session require to false, so the call works
        // without a logged-in session; the parsed value is taken from the response's "time" field.
        ApiParams apiParams = new ApiParams("atop.public.gettime", "1.0");
        apiParams.setSessionRequire(false);
        asyncRequest(apiParams, Long.class, "time", listener);
    }


    /**
     * isV2 picks version 2.0 or 1.0 of the register API, and with it the form of the key that is
     * sent.
     */
    public void registerDevice(boolean isV2, String uuid, String encryptedAuthKey, String productKey, String mac, ResultListener<BLERegisterBean> listener) {

        ApiParams apiParams = null;
        String key = null;
        // The key is sent as-is, cut to its first 32 characters: a 40-character key loses its last
        // 8, and a 20-character key is unchanged. encryptedAuthKey must not be null here, because
        // length() is called on it.
        if (isV2) {
            apiParams = new ApiParams(REGISTER_API, "2.0");
            key = encryptedAuthKey;
            if (key.length() > 32) {
                key = key.substring(0, 32);
            }
        } else {
            apiParams = new ApiParams(REGISTER_API, "1.0");
            // Version 1.0 sends an MD5-based Base64 value made from the key rather than the key
            // itself.
            key = MD5Util.md5AsBase64For16(encryptedAuthKey);
        }

        // The request is tied to whatever home the BLE manager holds when this runs.
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptedAuthKey", key);
        apiParams.putPostData("productKey", productKey);
        apiParams.putPostData("mac", mac);
        apiParams.putPostData("ability", 5);
        asyncRequest(apiParams, BLERegisterBean.class, listener);

    }


    public void activateDevice(boolean isV4, String devId, String encryptedAuthKey, String productKey, String pv, String sv,
                               String mcuVer, boolean isShare, boolean generateBeaconKey, ResultListener<BLEActiveBean> listener) {

        String key = "";
        ApiParams apiParams = null;
        // Version 4.0 sends the key cut to 32 characters plus isShare and an options JSON string,
        // for example {"generateBeaconKey":true,"mcuVer":"1.2"}. In version 2.0, isShare,
        // generateBeaconKey and mcuVer are not sent at all.
        if (isV4) {
            apiParams = new ApiParams(ACTIVE_API, "4.0");
            key = encryptedAuthKey;
            if (key.length() > 32) {
                key = key.substring(0, 32);
            }
            apiParams.putPostData("isShare", isShare);
            HashMap map = new HashMap<>();
            map.put("generateBeaconKey", generateBeaconKey);
            // An empty or null mcuVer is left out of options, not sent as an empty value.
            if (!TextUtils.isEmpty(mcuVer)) {
                map.put("mcuVer", mcuVer);
            }
            apiParams.putPostData("options", JSON.toJSONString(map));
        } else {
            apiParams = new ApiParams(ACTIVE_API, "2.0");
            // Version 2.0 hashes the key the same way as version 1.0 registration.
            key = MD5Util.md5AsBase64For16(encryptedAuthKey);
        }
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("encryptedAuthKey", key);
        apiParams.putPostData("productKey", productKey);
        apiParams.putPostData("pv", pv);
        apiParams.putPostData("sv", sv);
        apiParams.putPostData("ability", 5);
        apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        apiParams.putPostData("bindUser", true);
        asyncRequest(apiParams, BLEActiveBean.class, listener);

    }

    public void reportDps(String devId, String dps, int dpsTime, int type, boolean isFilter, ResultListener<Boolean> listener) {
        String api;
        // isFilter only switches the API name; the fields sent are the same.
        if (isFilter) {
            api = DP_REPORT_FILTER_API;
        } else {
            api = DP_REPORT_API;
        }
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dps", dps);
        // Type 0 sends "report" and type 1 sends "query"; any other value sends no type field.
        if (type == 0) {
            apiParams.putPostData("type", "report");
        } else if (type == 1) {
            apiParams.putPostData("type", "query");
        }
        // A dpsTime of 0 means no time is sent; DeviceCommandBusiness.reportDp sends an empty
        // string in that case instead.
        if (dpsTime != 0) {
            apiParams.putPostData("dpsTime", dpsTime);
        }
        asyncRequest(apiParams, Boolean.class, listener);

    }

    public void reportBatchDps(String gwId, String devId, String dps, ResultListener<Boolean> listener) {
        // Logs every argument, including the full dps payload.
        L.d("Business", "bleBatchDpsReport() called with: gwId = [" + gwId + "], devId = [" + devId + "], dps = [" + dps + "], listener = [" + listener + "]");
        ApiParams apiParams = new ApiParams(DP_BATCH_REPORT_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("gwId", gwId);
        apiParams.putPostData("batchDps", dps);
        asyncRequest(apiParams, Boolean.class, listener);
    }


    public void getDeviceByToken(String token, ResultListener<ConfigDevResp> listener) {
        ApiParams apiParams = new ApiParams(DEVICE_LIST_TOKEN_API, "5.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        asyncRequest(apiParams, ConfigDevResp.class, listener);
    }

    /**
     * The async form of getBindStatusSync: it sends the same request and delivers the result to
     * the listener.
     */
    public void getBindStatus(String uuid, String ipdsVal, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptValue", ipdsVal);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 获取设备绑定状态
     *
     * @param uuid
     * @param encryptValue
     * @return true 绑定  false 未绑定
     */
    public BusinessResult<Boolean> getBindStatusSync(String uuid, String encryptValue) {
        ApiParams apiParams = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptValue", encryptValue);
        // Blocks the calling thread until the response arrives, so it must not be called on the
        // main thread.
        return syncRequest(apiParams, Boolean.class);

    }


    public void updateDevice(String devId, String softVer, String protocolVer, String mcuVer, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(DEVICE_UPDATE_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("softVer", softVer);
        apiParams.putPostData("protocolVer", protocolVer);
        // mcuVer is sent only when it is non-empty; the other versions are always sent.
        if (!TextUtils.isEmpty(mcuVer)) {
            apiParams.putPostData("mcuVer", mcuVer);
        }
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void getAuthKey(String uuid, ResultListener<AuthKeyBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.auth.key.get", "1.0");
        apiParams.setSessionRequire(true);
        // Unlike most calls here, this one is also scoped to the current home.
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.putPostData("uuid", uuid);
        asyncRequest(apiParams, AuthKeyBean.class, listener);

    }

    /**
     * 更新网关位置信息
     *
     * @param gwId
     */
    public void updateGatewayLocation(String gwId) {
        ApiParams apiParams = new ApiParams(GW_LOCATION_UPDATE_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("gwId", gwId);
        // No listener is passed, so neither the result nor a failure reaches the caller.
        asyncRequest(apiParams);
    }

    public void fetchServerCert(ResultListener<SecurityServerCert> listener) {
        String api = "tuya.device.sec.servercert.fetch";
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, SecurityServerCert.class, listener);
    }

    /**
     * Only the random string is sent; the encrypted form comes back in SecurityRandomEncrypt.
     */
    public void encryptRandom(String random, ResultListener<SecurityRandomEncrypt> listener) {
        String api = "tuya.device.sec.random.encrypt";
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("random", random);
        asyncRequest(apiParams, SecurityRandomEncrypt.class, listener);
    }

    /**
     * 验证设备证书
     *
     * @param devCert
     * @param uuid
     * @param listener
     */
    public void validateDevCert(String devCert, String uuid, ResultListener<String> listener) {
        String api = "tuya.device.sec.devcert.validate";
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("devCert", devCert);
        // The result is parsed as a plain String.
        asyncRequest(apiParams, String.class, listener);
    }

    /**
     * 验证设备ppk
     *
     * @param uuid
     * @param random
     * @param encryptedRandom
     * @param listener
     */
    public void validatePpk(String uuid, String random, String encryptedRandom, ResultListener<Boolean> listener) {
        // Sends both the random value and its encrypted form, so the server can check that they
        // match.
        String api = "tuya.device.sec.devcert.ppk.validate";
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("random", random);
        apiParams.putPostData("encryptedRandom", encryptedRandom);
        asyncRequest(apiParams, Boolean.class, listener);
    }
}
