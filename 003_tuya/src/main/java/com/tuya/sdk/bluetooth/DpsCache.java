/*
 * Caches and routes dp values decoded from a BLE device. updateDpStatusAt checks each decoded dp
 * against the device schema and merges it into pendingResponse. It also builds two JSON maps:
 * decoded values for the device state and UI, and a report form where raw dps become Base64 text.
 * Unless the Wi-Fi product is already online, handleDpUpdate writes the values and their
 * timestamps into the device beans, and dispatchResult uploads the report, posts message 300 to
 * the handler, or both. init must run first to set the ids the update path checks, and failed
 * uploads are kept in dpStore.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DpsCache {

    public static final String LOG_TAG = "tyble_DpsCache";


    /**
     * Accumulates the latest BLEDpBean per dp id across updates and is created on first use with
     * type 4; nothing in this class clears it, and getPendingResponse exposes it.
     */
    public BLEDpResponseBean pendingResponse = null;
    public DeviceBleBusiness reporter = new DeviceBleBusiness();
    public DeviceBean deviceBean;

    public String virtualDevId;
    public String devId;

    /**
     * Failed uploads are saved here with their dp time; init sets its key so that clearCache can
     * load them back.
     */
    public ChannelDataCache dpStore = new ChannelDataCache();
    public Handler handler;

    public DpsCache(Handler handler) {
        this.handler = handler;
    }

    /**
     * Must be called before any update, because updateDpStatusAt returns early while virtualDevId
     * is empty.
     */
    public void init(String id, String virtualId) {
        this.virtualDevId = virtualId;
        this.devId = id;
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(virtualId);
        dpStore.setKeyAndTag(virtualId, id);
    }

    public void updateDpStatus(int timeStamp, BLEDpResponseBean dpResponseBean) {
        // Mode 0 falls to the default branch of dispatchResult, so the dps are both uploaded and
        // sent to the handler.
        this.updateDpStatusAt(0, timeStamp, dpResponseBean);
    }

    /**
     * 蓝牙接收到数据后的回调更新输入的数据
     *
     * @param updateMode     1 仅上报云端, 2 仅通知界面, 3 都不处理, 其余两者都做
     * @param timeStamp      dp 时间（秒）
     * @param dpResponseBean dp解码后的值实体类
     */
    public void updateDpStatusAt(int updateMode, int timeStamp, BLEDpResponseBean dpResponseBean) {
        //判断传进来的类为不为空
        if (dpResponseBean == null) {
            L.e(LOG_TAG, "updateDpStatus: dpResponseBean is null");
            logStatus("updateDpStatus: dpResponseBean is null");
            return;
        }
        //判断虚拟id为不为空
        if (TextUtils.isEmpty(virtualDevId)) {
            L.e(LOG_TAG, "updateDpStatus: getVirtualDevId is null");
            logStatus("updateDpStatus: getVirtualDevId is null");
            return;
        }

        // Fetched again on every update rather than reusing the bean from init, so the schema and
        // dps used are the current ones.
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(virtualDevId);
        //判断获取到的bean实体为不为空
        if (deviceBean == null) {
            L.e(LOG_TAG, "updateDpStatus: deviceBean get is null");
            logStatus("updateDpStatus: deviceBean get is null");
            return;
        }

        //获取schema里面的所有dp点集合
        Map<String, SchemaBean> schemaMap = deviceBean.getSchemaMap();
        //创建一个存放型的map
        Map<String, Object> dpValueMap = new HashMap<>();
        // Report copy with the same entries as dpValueMap, except that raw (type 0) dps are
        // replaced below by Base64 text for the server upload.
        Map<String, Object> dpValueMap2 = new HashMap<>();
        //遍历解码后的Dps数据
        for (BLEDpBean dp : dpResponseBean.getDpList()) {
            Object dpValue = null;
            SchemaBean schemaBean = schemaMap.get(String.valueOf(dp.getId()));
            if (schemaBean == null) {
                L.e(LOG_TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                logStatus("updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");

                // An unknown dp id is skipped without touching pendingResponse, and the rest of
                // the batch continues.
                continue;
            }
            // Type 4 is an enum, whose value needs the schema to decode; every other type decodes
            // without it.
            if (dp.getType() == 4) {
                dpValue = dp.getDpValueEnum(schemaBean);
            } else {
                dpValue = dp.getDpValueExceptEnum();
            }
            boolean checkResult = DpSchemaValidator.isValidValue(schemaBean, String.valueOf(dp.getId()), dpValue);
            if (!checkResult) {
                logStatus("updateDpStatus: checkResult is false, dpValue is illegal dpValue = [" + dpValue + "]");
                // One invalid value drops the whole batch, so nothing is reported or dispatched,
                // though dps earlier in the list are already in pendingResponse.
                return;
            }
            // A null value is kept out of both JSON maps but is still merged into pendingResponse
            // below.
            if (dpValue != null) {
                dpValueMap.put(String.valueOf(dp.getId()), dpValue);
                dpValueMap2.put(String.valueOf(dp.getId()), dpValue);
            }
            if (pendingResponse != null) {
                BLEDpBean oldDpBean = null;
                for (BLEDpBean oldDp : pendingResponse.getDpList()) {
                    if (oldDp.getId() == dp.getId()) {
                        oldDpBean = oldDp;
                        break;
                    }
                }
                // An existing entry for the same id is removed and the new one appended, so it
                // moves to the end: list [1, 2] with dp 1 arriving becomes [2, 1].
                if (oldDpBean != null) {
                    pendingResponse.getDpList().remove(oldDpBean);
                    pendingResponse.getDpList().add(dp);
                } else {
                    pendingResponse.getDpList().add(dp);
                }
            } else {
                pendingResponse = new BLEDpResponseBean();
                pendingResponse.setType(4);
                pendingResponse.getDpList().add(dp);
            }
            if (dp.getType() == 0) {
                // The raw bytes are Base64-encoded and turned into a string for the report map,
                // while dpValueMap keeps the decoded value.
                String dpRawValue = ByteUtils.decodeUtf8(Base64.encodeBase64(dp.getData()));
                dpValueMap2.put(String.valueOf(dp.getId()), dpRawValue);
            }
        }

        String jsonString = new JSONObject(dpValueMap).toString();
        L.d(LOG_TAG, "jsonString:" + jsonString);
        logStatus("[dps]dpsTime = " + timeStamp + ",jsonString:" + jsonString);
        //判断是否有wifi，如果有wifi并且在线的话就不上传dps
        if (deviceBean.getProductBean().hasWifi()
                && (deviceBean.isCloudOnline() || deviceBean.getCommunicationOnline(CommunicationEnum.LAN))) {
            L.i(LOG_TAG, " no upload ble dps:  isCloudOnline = " + deviceBean.isCloudOnline() + "， localOnline = " + deviceBean.getIsLocalOnline());
        } else if (!TextUtils.isEmpty(jsonString) && !TextUtils.equals(jsonString, "{}")) {
            handleDpUpdate(virtualDevId, jsonString, timeStamp);
            dispatchResult(updateMode, timeStamp, jsonString, new JSONObject(dpValueMap2).toJSONString());
        } else {
            L.e(LOG_TAG, "updateDpStatus: dps is null ****************************");
        }
    }

    public void clearCache() {
        // Loads the stored dps through dpStore, but only once init has given it a key.
        if (!TextUtils.isEmpty(dpStore.getCacheKey())) {
            dpStore.loadCachedDps();
        }
    }

    public BLEDpResponseBean getPendingResponse() {
        return pendingResponse;
    }

    private void dispatchResult(int updateMode, final int dpsTime, final String dpsJson, final String report) {
        // Mode 3 drops the result, 1 uploads only, 2 notifies only, and any other value does both.
        // The upload sends the report JSON with Base64 raw values, while the handler gets the
        // decoded JSON.
        if (updateMode == 3) {
            return;
        }

        if (updateMode == 1) {
            reportToServer(dpsTime, report);

        } else if (updateMode == 2) {
            sendResultMessage(dpsJson);

        } else {
            reportToServer(dpsTime, report);

            sendResultMessage(dpsJson);
        }
    }

    private void sendResultMessage(String dps) {

        // Message 300 carries the decoded dps JSON, wrapped in a Result, to the handler passed to
        // the constructor.
        Message msg = handler.obtainMessage(300);
        msg.obj = new Result(dps);
        handler.sendMessage(msg);

    }

    /**
     * The devId parameter shadows the field; updateDpStatusAt passes virtualDevId, so the response
     * bean below is looked up by the virtual id.
     */
    private void handleDpUpdate(String devId, String dps, int dpsTime) {
        L.d(LOG_TAG, "uploadToServer onDpUpdate " + dps + " mDevId  = " + devId + "，dpsTime= " + dpsTime);

        MeshLogReporter.reportDps(devId, dps, false);

        //先解析json过滤出相应dp对象
        LinkedHashMap<String, Object> map = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });

        //从DeviceBean中拿出dps和上次接收到的dps比较
        DeviceBean deviceBean = this.deviceBean;
        if (deviceBean != null) {
            Map<String, Object> oldDps = deviceBean.getDps();

            // Finds the first dp that is new or changed, then copies the whole incoming map into
            // the bean's dps and stops; if every value matches, the dps are left as they are.
            // Example: old {1: true, 2: 5} and new {1: true, 2: 6} puts both entries.
            for (Map.Entry<String, Object> item : map.entrySet()) {
                String dpId = item.getKey();
                Object oldValue = oldDps.get(dpId);

                L.d(LOG_TAG, "oldDps:" + oldDps.get(dpId));
                // 上次没有，或不一样就进行批量更新。
                if (oldValue == null || oldValue != null && !item.getValue().equals(oldDps.get(dpId))) {
                    oldDps.putAll(map);
                    break;
                }
            }

            // A time of 0 means no timestamp, so no per-dp times are recorded.
            if (dpsTime != 0) {
                DeviceRespBean deviceRespBean = ModuleBusiness.INSTANCE.getDeviceRespBean(devId);
                if (deviceRespBean == null) {
                    // Without a response bean there is nowhere to store times; the value update
                    // above has already happened.
                    return;
                }

                Map<String, Long> dpsTimeMap = deviceRespBean.getDpsTime();
                if (dpsTimeMap == null) {
                    dpsTimeMap = new HashMap<>();
                    deviceRespBean.setDpsTime(dpsTimeMap);
                }

                for (Map.Entry<String, Object> item : map.entrySet()) {
                    String dpId = item.getKey();

                    // Seconds become milliseconds, and the 1000L multiplier makes the product a
                    // long, so 120 becomes 120000 and large second counts do not overflow int.
                    dpsTimeMap.put(dpId, dpsTime * 1000L);
                }
            }

        }
    }

    private void reportToServer(final int dpsTime, final String dps) {

        // The upload is asynchronous; only a failure has a side effect, saving the report JSON and
        // its time to dpStore, while success is just logged.
        reporter.reportDps(virtualDevId, dps, dpsTime, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String s) {
                L.d(LOG_TAG, "bleDeviceDpReport  onFailure:" + bizResponse.getErrorCode() + "  " + bizResponse.getErrorMsg());
                logStatus("[dps]upload to server:error = " + bizResponse.getErrorMsg());
                //上报失败进行存储
                dpStore.saveDps(dpsTime, dps);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String s) {
                L.d(LOG_TAG, "bleDeviceDpReport  onSuccess " + bizResult);
                logStatus("[dps]upload to server:" + bizResult);
            }
        });

    }

    private void logStatus(String info) {
        // Logged under the real device id, not the virtual one.
        BleLogger.INSTANCE.logBle(devId, info);
    }
}
