/*
 * Wraps the cloud API requests that BLE device handling needs: server time, device registration
 * and activation, dp reporting, device lookup by provisioning token, bind status, firmware version
 * updates and auth key lookup. Each method fills an ApiParams with an API name, version and post
 * data, then calls the inherited asyncRequest, or syncRequest in one case, with the expected
 * result type. Register, activate and auth-key requests take their group id from
 * TuyaBleManager.INSTANCE.getHomeId() at call time. Register and activate switch both the API
 * version and the auth key encoding on newAuthKey.
 */
package com.tuya.sdk.ble.core.business;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.interior.config.bean.ConfigDevResp;

public class BLEBusiness extends Business {
    /**
     * 设备二次确认
     */
    private static final String API_BLE_ACTIVE = "tuya.m.device.active";
    /**
     * 设备注册
     */
    private static final String API_BLE_REGIST = "tuya.m.device.register";
    /**
     * 批量上报DP点
     */
    private static final String API_BATCH_DP_UPLOAD = "tuya.m.device.dp.batchreport";
    /**
     * 单个上报dp点
     */
    private static final String API_BLE_DP_REPORT = "tuya.m.device.dp.report";

    private static final String TUYA_DEV_LIST_TOKEN_2 = "tuya.m.device.list.token";

    private static final String API_FIRMWARE_UPDATE = "tuya.m.device.update";

    /**
     * Runs without a session, so it can be called before login. "time" is passed along with
     * Long.class to asyncRequest.
     */
    public void getTime(Business.ResultListener<Long> listener) {
        ApiParams apiParams = new ApiParams("atop.public.gettime", "1.0");
        apiParams.setSessionRequire(false);
        asyncRequest(apiParams, Long.class, "time", listener);
    }

    /**
     * BLE设备注册
     *
     * @param newAuthKey        是否使用新的认证key
     * @param uuid              设备 UUID
     * @param encryptedAuthKey  认证加密key
     * @param productKey        Product Key 标识
     * @param mac 蓝牙地址
     * @param listener          请求结果返回监听
     */
    public void bleRegister(boolean newAuthKey,String uuid, String encryptedAuthKey, String productKey, String mac, Business.ResultListener<BLERegisterBean> listener) {
        ApiParams apiParams;
        // New-key registration uses version 2.0 and keeps the key text at no more than 32
        // characters.
        if (newAuthKey) {
            apiParams = new ApiParams(API_BLE_REGIST, "2.0");
            // For example, a 40-character key is cut to its first 32 characters. A key of 32
            // characters or fewer is sent unchanged. encryptedAuthKey must not be null here.
            if (encryptedAuthKey.length()>32){
                encryptedAuthKey = encryptedAuthKey.substring(0,32);
            }
        }else {
            apiParams = new ApiParams(API_BLE_REGIST, "1.0");
            // Old-key registration uses version 1.0 and sends the result of
            // MD5Util.md5AsBase64For16 in place of the key text.
            encryptedAuthKey = MD5Util.md5AsBase64For16(encryptedAuthKey);
        }
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());

        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptedAuthKey", encryptedAuthKey);
        apiParams.putPostData("productKey", productKey);
        apiParams.putPostData("mac", mac); // bt mac address
        // Sent as the fixed value 5, as in bleActive.
        apiParams.putPostData("ability", 5);
        asyncRequest(apiParams, BLERegisterBean.class, listener);
    }

    /**
     * BLE设备二次确认
     *
     * @param newAuthKey       是否使用新的认证key
     * @param virtualDevId   产品的唯一标识
     * @param encryptedAuthKey 认证key
     * @param productKey       蓝牙产品key
     * @param pv               协议版本
     * @param sv               软件版本
     * @param isShare          是否共享
     * @param listener         请求结果返回监听
     */
    public void bleActive(boolean newAuthKey,String virtualDevId, String encryptedAuthKey, String productKey, String pv, String sv, boolean isShare, Business.ResultListener<BLEActiveBean> listener) {
        ApiParams apiParams;
        // New-key activation uses version 4.0 and applies the same 32-character limit as
        // bleRegister. isShare and the empty "options" field are sent only on this path. The old
        // path ignores isShare.
        if (newAuthKey) {
            apiParams = new ApiParams(API_BLE_ACTIVE, "4.0");
            if (encryptedAuthKey.length()>32){
                encryptedAuthKey = encryptedAuthKey.substring(0,32);
            }
            apiParams.putPostData("isShare", isShare);
            apiParams.putPostData("options", "");
        }else {
            // Old-key activation uses version 2.0 with the same MD5Util encoding as the old
            // registration path.
            apiParams = new ApiParams(API_BLE_ACTIVE, "2.0");
            encryptedAuthKey = MD5Util.md5AsBase64For16(encryptedAuthKey);
        }
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());


        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", virtualDevId);
        apiParams.putPostData("encryptedAuthKey", encryptedAuthKey);
        apiParams.putPostData("productKey", productKey);
        apiParams.putPostData("pv", pv);
        apiParams.putPostData("sv", sv);
        apiParams.putPostData("ability", 5);
        // The device's time zone is read when the request is built. bindUser is true on every
        // call.
        apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        apiParams.putPostData("bindUser", true);
        asyncRequest(apiParams, BLEActiveBean.class, listener);
    }


    /**
     * 上报数据通知
     *
     * @param devId       目标设备
     * @param dps         dp点
     * @param dpsTime     dp点时间
     * @param listener    请求回调
     */
    public void bleDeviceDpReport(String devId, String dps, int dpsTime, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(API_BLE_DP_REPORT, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dps", dps);
        // A dpsTime of 0 means no time, and the field is left out of the request.
        if (dpsTime != 0) {
            apiParams.putPostData("dpsTime", dpsTime);
        }
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 批量上传dp信息
     *
     * @param gwId     网关id
     * @param devId    目标设备
     * @param dps      中的每个点都需要带时间戳ts
     * @param listener 请求回调
     */
    public void bleBatchDpsReport(String gwId, String devId, String dps, Business.ResultListener<Boolean> listener) {
        // Logs every argument, including the full dps string.
        L.d("Business", "bleBatchDpsReport() called with: gwId = [" + gwId + "], devId = [" + devId + "], dps = [" + dps + "], listener = [" + listener + "]");
        ApiParams apiParams = new ApiParams(API_BATCH_DP_UPLOAD, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("gwId", gwId);
        // The caller's dps string goes out unchanged under "batchDps".
        apiParams.putPostData("batchDps", dps);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * @param token    配网token
     * @param listener 请求回调
     */
    public void getDevsByToken2(String token, Business.ResultListener<ConfigDevResp> listener) {
        // Looks up the devices tied to a provisioning token, using version 3.0 of the list API.
        ApiParams apiParams = new ApiParams(TUYA_DEV_LIST_TOKEN_2, "3.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        asyncRequest(apiParams, ConfigDevResp.class, listener);
    }

    /**
     * The asynchronous form delivers the Boolean through the listener.
     */
    public void requestDeviceBindStatus(String uuid, String encrypt, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptValue", encrypt);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * The blocking form builds the same request and returns the BusinessResult directly, so it
     * should run off the main thread.
     */
    public BusinessResult<Boolean> requestDeviceBindStatus(String uuid, String encrypt) {
        ApiParams apiParams = new ApiParams("tuya.m.device.bind.status.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uuid", uuid);
        apiParams.putPostData("encryptValue", encrypt);
        return syncRequest(apiParams, Boolean.class);
    }

    /**
     * @param devId           设备id
     * @param softVerison     软件版本
     * @param protocolVersion 协议版本
     * @param mcuVer          MCU 版本，可为空
     * @param listener        返回监听
     */
    public void firmwareUpgradeInfoUpdate(String devId, String softVerison, String protocolVersion,String mcuVer, final Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(API_FIRMWARE_UPDATE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("softVer", softVerison);
        apiParams.putPostData("protocolVer", protocolVersion);
        // A null or empty mcuVer leaves the field out, so only software and protocol versions are
        // sent.
        if (!TextUtils.isEmpty(mcuVer)) {
            apiParams.putPostData("mcuVer", mcuVer);
        }
        asyncRequest(apiParams, Boolean.class, listener);
    }



    /**
     * 请求通过UUID获取对应设备的authKey
     */
    public void getAuthKeyByUUID(String uuid, final Business.ResultListener<AuthKeyBean> listener) {
        // Resolves a device's auth key from its UUID within the current home, which setGid takes
        // from getHomeId.
        ApiParams apiParams = new ApiParams("tuya.m.device.auth.key.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(TuyaBleManager.INSTANCE.getHomeId());
        apiParams.putPostData("uuid", uuid);
        asyncRequest(apiParams, AuthKeyBean.class, listener);
    }


}
