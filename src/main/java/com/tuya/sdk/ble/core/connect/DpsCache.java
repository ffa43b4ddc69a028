/*
 * Takes data-point reports decoded from a device and checks each value against the device schema.
 * It merges accepted values into a running per-id snapshot and forwards them as JSON to the cloud,
 * to a handler, or to both. setDeviceId has to be called first, because updateDpStatus drops
 * reports while devId is empty. Cloud uploads that fail are stored in a ChannelDataCache bound to
 * the same device, and uploadCache later asks that cache to resend its history.
 */
package com.tuya.sdk.ble.core.connect;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.channel.ChannelDataCache;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.DevUtil;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DpsCache {
    private static final String TAG = "tyble_DpsCache";
    private String mAddress;
    /**
     * Receives message 300 for each accepted report, handled on this handler's thread.
     */
    private Handler mHandler;
    private BLEBusiness bleBusiness = new BLEBusiness();
    private String devId;
    private DeviceBean deviceBean;
    // 设备的 dps 缓存，以 devId 维度保存 dps 的状态
    private BLEDpResponseBean mAllDpBLEDpResponseBean = null;
    /**
     * Holds failed cloud uploads for this device until uploadCache replays them.
     */
    private ChannelDataCache dataCache = new ChannelDataCache();

    public DpsCache(Handler handler) {
        mHandler = handler;
    }

    /**
     * Binds this cache to one device: the id gates updateDpStatus, the address tags every saved
     * log line, and both are passed to dataCache for history uploads.
     */
    public void setDeviceId(String address, String devId) {
        this.devId = devId;
        this.mAddress = address;
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        dataCache.setInfo(devId, address);
    }

    /**
     * Uses report style 0, which falls to the default branch of reportLogic and so goes to both
     * the cloud and the handler.
     */
    public void updateDpStatus(int dpsTime, final BLEDpResponseBean dpResponseBean) {
        updateDpStatus(0, dpsTime, dpResponseBean);
    }

    // 属性上报
    public void updateDpStatus(int reportStyle, int dpsTime, final BLEDpResponseBean dpResponseBean) {
        if (dpResponseBean == null) {
            L.e(TAG, "updateDpStatus: dpResponseBean is null");
            saveConfigLog("updateDpStatus: dpResponseBean is null");
            return;
        }
        if (TextUtils.isEmpty(devId)) {
            L.e(TAG, "updateDpStatus: getVirtualDevId is null");
            saveConfigLog("updateDpStatus: getVirtualDevId is null");
            return;
        }
        // The device bean is fetched again on every report, so the current schema and online flags
        // are used rather than those seen at setDeviceId.
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            L.e(TAG, "updateDpStatus: deviceBean get is null");
            saveConfigLog("updateDpStatus: deviceBean get is null");
            return;
        }
        Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> deviceDpsMap = new HashMap<>();
        List<BLEDpBean> dpList = dpResponseBean.getDpList();
        for (BLEDpBean dpBean : dpList) {
            SchemaBean schemaBean = schemaBeanMap.get(String.valueOf(dpBean.getId()));
            // A dp id missing from the schema is only logged and skipped, and the rest of the list
            // is still processed.
            if (null == schemaBean) {
                L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                saveConfigLog("updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                continue;
            }
            Object dpValue;
            // 4: 枚举类型
            if (dpBean.getType() == 4) {
                dpValue = dpBean.getDpValueEnum(schemaBean);
            } else {
                dpValue = dpBean.getDpValueExceptEnum();
            }
            // One value that fails the schema check ends the whole report and nothing is sent,
            // although dps earlier in the list have already been merged into
            // mAllDpBLEDpResponseBean.
            boolean checkResult = DevUtil.checkReceiveCommand(schemaBean, String.valueOf(dpBean.getId()), dpValue);
            if (!checkResult) {
                saveConfigLog("updateDpStatus: checkResult is false, dpValue is illegal dpValue = [" + dpValue + "]");
                return;
            }
            // A null value is left out of both JSON maps but is still merged into the snapshot
            // below.
            if (dpValue != null) {
                map.put(String.valueOf(dpBean.getId()), dpValue);
                deviceDpsMap.put(String.valueOf(dpBean.getId()), dpValue);
            }

            if (mAllDpBLEDpResponseBean != null) {
                BLEDpBean oldBLEDpBean = null;
                for (BLEDpBean bean : mAllDpBLEDpResponseBean.getDpList()) {
                    if (bean.getId() == dpBean.getId()) {
                        oldBLEDpBean = bean;
                        break;
                    }
                }
                if (oldBLEDpBean != null) {
                    mAllDpBLEDpResponseBean.getDpList().remove(oldBLEDpBean);
                    mAllDpBLEDpResponseBean.getDpList().add(dpBean);
                } else {
                    mAllDpBLEDpResponseBean.getDpList().add(dpBean);
                }
            } else {
                mAllDpBLEDpResponseBean = new BLEDpResponseBean();
                mAllDpBLEDpResponseBean.setType(4);
                mAllDpBLEDpResponseBean.getDpList().add(dpBean);
            }

            // 0: 原始数据类型，以 base64 上报
            if (dpBean.getType() == 0) {
                // Only the cloud map gets the base64 text, so data bytes 0x01 0x02 become "AQI=",
                // while map keeps the value from getDpValueExceptEnum for the handler and the
                // device dps.
                deviceDpsMap.put(String.valueOf(dpBean.getId()), ASCUtils.byteToString(Base64.encodeBase64(dpBean.getData())));
            }
        }
        // dps
        String dps = new JSONObject(map).toString();
        L.d(TAG, "jsonString:" + dps);
        // 保存notify上报update的log
        saveConfigLog("[dps]dpsTime = " + dpsTime + ",jsonString:" + dps);
        // 产品为双模
        if (deviceBean.getProductBean().hasWifi()) {
            // 设备已经配网，云在线或者局域网在线，认为是 WiFi 模式，不上报到 ble app
            if ((deviceBean.isCloudOnline() || deviceBean.getCommunicationOnline(CommunicationEnum.LAN))) {
                L.i(TAG," no upload ble dps: "
                        + " isCloudOnline = " + deviceBean.isCloudOnline()
                        + "， localOnline = " + deviceBean.getIsLocalOnline());
                // This return comes after the snapshot merge, so a dual-mode device that is cloud
                // or LAN online still has mAllDpBLEDpResponseBean updated, but nothing is stored
                // in its dps or reported.
                return;
            }
        }
        // An empty map serializes to "{}", for example when every dp was unknown to the schema or
        // had a null value.
        if (TextUtils.isEmpty(dps) || TextUtils.equals(dps, "{}")) {
            L.e(TAG, "updateDpStatus: dps is null ****************************");
            return;
        }
        // deviceBean reads through the SDK's device cache, so the reported dps are kept there
        deviceBean.getDps().putAll(map);
        // The handler receives map as JSON, while the cloud receives deviceDpsMap, which differs
        // only in carrying base64 text for raw dps.
        reportLogic(reportStyle, dpsTime, dps, new JSONObject(deviceDpsMap).toJSONString());
    }

    private void reportLogic(int reportStyle, int dpsTime, String dps, String uploadDPS){
        // Style 1 sends to the cloud only, 2 to the handler only, 3 to neither, and any other
        // value to both.
        switch (reportStyle) {
            case 1: {
                updateDpsToCloud(dpsTime, uploadDPS);
            }break;
            case 2: {
                report2Listener(dps);
            }break;
            case 3: {

            }break;
            default: {
                updateDpsToCloud(dpsTime, uploadDPS);
                report2Listener(dps);
            }break;
        }
    }

    private void report2Listener(String dps){
        // Wraps the JSON in a Result as message 300, and a null handler from the constructor makes
        // this throw NullPointerException.
        Message message = mHandler.obtainMessage(300);
        message.obj = new Result(dps);
        mHandler.sendMessage(message);
    }

    public void uploadCache() {
        // Does nothing until dataCache has a device id, which setDeviceId passes to it.
        if (!TextUtils.isEmpty(dataCache.getDeviceId())) {
            dataCache.uploadHistory();
        }
    }

    public BLEDpResponseBean getAllDpBLEDpResponseBean() {
        return mAllDpBLEDpResponseBean;
    }

    private void updateDpsToCloud(int dpsTime, final String dps) {
        // On failure the payload and dpsTime go into dataCache so that uploadCache can resend
        // them, while success is only logged.
        bleBusiness.bleDeviceDpReport(devId, dps, dpsTime, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "bleDeviceDpReport " + " onFailure:" + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                // 保存服务端上报 log
                saveConfigLog("[dps]upload to server:error = " + businessResponse.getErrorMsg());
                dataCache.saveDpsToCache(dpsTime, dps);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "bleDeviceDpReport " + " onSuccess " + aBoolean);
                // 保存服务端上报 log
                saveConfigLog("[dps]upload to server:" + aBoolean);
            }
        });
    }

    private void saveConfigLog(String param) {
        BusinessLog.mInstance.saveConfigLog(mAddress,param);
    }
}
