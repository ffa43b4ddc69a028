/*
 * Handles data-point reports coming from a BLE device. updateDpStatus decodes each dp against the
 * device schema, drops invalid ones, merges the rest into responseBean and builds two JSON maps,
 * one with raw values in Base64. It then updates the in-memory device model and, as
 * supportLocalReport selects, reports to the server, posts to the UI handler, or both. Server
 * reports that fail go into virtualDevCache keyed by the virtual device id, and
 * flushVirtualDevCache uploads them later; bindDevice must run first to set the ids and that cache
 * key.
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
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DpsCache {

    public final static String TAG = "tyble_DpsCache";

    /**
     * Set from bindDevice's first argument and used only as the BleLogger target in postStatus.
     */
    public String devId;
    /**
     * Device looked up in ModuleBusiness, reported to the server and used as the retry cache key.
     */
    public String virtualDevId;
    public DeviceBean deviceBean;

    /**
     * Running merge of every dp received, one entry per dp id, built up by updateDpStatus.
     */
    public BLEDpResponseBean responseBean = null;

    public BleDeviceBusiness dpReporter = new BleDeviceBusiness();

    public ChannelDataCache virtualDevCache = new ChannelDataCache();
    public Handler handler;
    /**
     * Any value but 0 enables the early return in updateDpStatus for wifi products; -1 until set.
     */
    public int reportMode = -1;

    public DpsCache(Handler uiHandler) {
        this.handler = uiHandler;
    }

    /**
     * The second argument becomes virtualDevId and the cache key, and the first becomes devId and
     * the cache's log tag.
     */
    public void bindDevice(String vid, String devId) {
        this.virtualDevId = devId;
        this.devId = vid;
        this.deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        virtualDevCache.setKeyAndTag(devId, vid);
    }


    public void setReportMode(int reportMode) {
        this.reportMode = reportMode;
    }

    /**
     * @param useSharedPreferenceCmd 用来标示该 Dp 数据来源
     */
    public void updateDpStatus(int protocolVersion, int supportLocalReport, int dpsTime, BLEDpResponseBean dpResponseBean, boolean useSharedPreferenceCmd) {
        if (dpResponseBean == null) {
            L.e(TAG, "updateDpStatus: dpResponseBean is null");
            postStatus("updateDpStatus: dpResponseBean is null");
            return;
        }

        if (TextUtils.isEmpty(virtualDevId)) {
            L.e(TAG, "updateDpStatus: getVirtualDevId is null");
            postStatus("updateDpStatus: getVirtualDevId is null");
            return;
        }

        // Fetched again on each call, so the schema and online state are current rather than those
        // from bindDevice.
        deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(virtualDevId);
        if (deviceBean == null) {
            L.e(TAG, "updateDpStatus: deviceBean get is null");
            postStatus("updateDpStatus: deviceBean get is null");
            return;
        }

        Map<String, SchemaBean> schemaMap = deviceBean.getSchemaMap();

        Map<String, Object> dpsMap = new HashMap<>();
        // RAW 类型的值以 Base64 编码后的字符串上报
        Map<String, Object> reportDpsMap = new HashMap<>();

        for (BLEDpBean dpBean : dpResponseBean.getDpList()) {
            SchemaBean dpSchema = schemaMap.get(String.valueOf(dpBean.getId()));
            if (dpSchema == null) {
                L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                postStatus("updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                continue;
            }

            Object value;
            // Enum dps (type 4) are decoded with the schema passed in; other types are decoded
            // without it.
            if (dpBean.getType() == 4) {
                value = dpBean.getDpValueEnum(dpSchema);
            } else {
                value = dpBean.getDpValueExceptEnum();
            }

            //校验数据范围
            boolean checkResult = DpSchemaValidator.isValidValue(dpSchema, String.valueOf(dpBean.getId()), value);
            if (!checkResult) {
                postStatus("updateDpStatus: checkResult is false, dpValue is illegal dpId = ["
                        + dpBean.getId() + "],dpValue = [" + value + "]");
                continue;
            }

            // A null value is left out of both maps but still updates responseBean below.
            if (value != null) {
                dpsMap.put(String.valueOf(dpBean.getId()), value);
                reportDpsMap.put(String.valueOf(dpBean.getId()), value);
            }

            // 缓存每次数据
            if (responseBean != null) {
                // 更新
                BLEDpBean matchBean = null;
                for (BLEDpBean responseDpBean : responseBean.getDpList()) {
                    if (responseDpBean.getId() == dpBean.getId()) {
                        matchBean = responseDpBean;
                        break;
                    }
                }
                // Replacing removes and re-adds, so an updated dp moves to the end of the list.
                if (matchBean != null) {
                    responseBean.getDpList().remove(matchBean);
                    responseBean.getDpList().add(dpBean);
                } else {
                    responseBean.getDpList().add(dpBean);
                }
            } else {
                responseBean = new BLEDpResponseBean();
                responseBean.setType(4);
                responseBean.getDpList().add(dpBean);
            }

            // Raw dps (type 0) go to the server as Base64 text, while dpsMap, used for the handler
            // and the local model, keeps the value from getDpValueExceptEnum.
            if (dpBean.getType() == 0) {
                reportDpsMap.put(String.valueOf(dpBean.getId()), AsciiCodec.bytesToString(Base64.encodeBase64(dpBean.getData())));
            }

        }

        String jsonString = new JSONObject(dpsMap).toString();

        L.d(TAG, "jsonString:" + jsonString);
        postStatus("[dps]dpsTime = " + dpsTime + ",jsonString:" + jsonString);

        // For wifi products with reportMode not 0, a device online over LAN, or cloud-online while
        // the phone has network, makes the method return before the local model update, server
        // report and handler post.
        if (reportMode != 0 &&
                deviceBean.getProductBean().hasWifi()) {
            // 这里发起网络判断
            boolean networkAvail = NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext());
            if (deviceBean.getCommunicationOnline(CommunicationEnum.LAN)
                    || (deviceBean.isCloudOnline() && networkAvail)) {

                L.i(TAG, " no upload ble dps: "
                        + " isCloudOnline = " + deviceBean.isCloudOnline()
                        + "， localOnline = " + deviceBean.getIsLocalOnline());

                return;
            }
        }

        // "{}" means every dp was rejected or had a null value.
        if (!TextUtils.isEmpty(jsonString) && !TextUtils.equals(jsonString, "{}")) {
            uploadDpsToServer(virtualDevId, jsonString, dpsTime);

            String reportString = new JSONObject(reportDpsMap).toJSONString();

            reportDp(protocolVersion, supportLocalReport, dpsTime, jsonString, reportString, useSharedPreferenceCmd);
        } else {
            L.e(TAG, "updateDpStatus: dps is null ****************************");
        }
    }

    private void reportDp(int protocolVersion, int supportLocalReport, int dpsTime, String dps, String reportString, boolean useSharedPreferenceCmd) {
        // supportLocalReport selects the targets: 3 none, 1 server only, 2 handler only, any other
        // value both.
        if (supportLocalReport == 3) {
            return;
        }
        if (supportLocalReport == 1) {
            reportToServer(protocolVersion, dpsTime, reportString, useSharedPreferenceCmd);
        } else if (supportLocalReport == 2) {
            postResult(dps);
        } else {
            reportToServer(protocolVersion, dpsTime, reportString, useSharedPreferenceCmd);
            postResult(dps);
        }
    }

    private void postResult(String data) {
        // Message code 300 carries the dps JSON, wrapped in a Result, to the handler's thread.
        Message message = handler.obtainMessage(300);
        message.obj = new Result(data);
        handler.sendMessage(message);
    }

    /**
     * Updates only the in-memory device model: new or changed values are merged into the device's
     * dps map and, for a non-zero dpsTime, each dp's timestamp is set in milliseconds.
     */
    private void uploadDpsToServer(String devId, String dpsCache, int dpsTime) {
        L.d(TAG, "uploadToServer onDpUpdate " + dpsCache + " mDevId  = " + devId + "，dpsTime= " + dpsTime);
        MeshLogReporter.reportDps(devId, dpsCache, false);
        LinkedHashMap<String, Object> map = JSONObject.parseObject(dpsCache, new TypeReference<LinkedHashMap<String, Object>>() {
        });

        if (deviceBean != null) {
            Map<String, Object> oldDps = deviceBean.getDps();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String dps_id = entry.getKey();
                L.d(TAG, "oldDps:" + oldDps.get(dps_id));
                // One new or changed dp is enough to merge the whole map, after which the loop
                // stops.
                if (oldDps.get(dps_id) == null || (oldDps.get(dps_id) != null && !entry.getValue().equals(oldDps.get(dps_id)))) {
                    oldDps.putAll(map);
                    break;
                }
            }

            if (dpsTime != 0) {
                DeviceRespBean deviceRespBean = ModuleBusiness.INSTANCE.getDeviceRespBean(devId);
                if (deviceRespBean != null) {
                    Map<String, Long> dpsTimeMap = deviceRespBean.getDpsTime();
                    if (dpsTimeMap == null) {
                        dpsTimeMap = new HashMap<>();
                        //dps time 为空时  需要new一个map  要不然dp数据访问的是 new map 设置的是 原model map
                        deviceRespBean.setDpsTime(dpsTimeMap);
                    }
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String dps_id = entry.getKey();
                        // The long cast keeps seconds times 1000 from overflowing int, e.g. a
                        // dpsTime of 5 is stored as 5000.
                        dpsTimeMap.put(dps_id, (long) dpsTime * 1000);
                    }

                } else {
                    return;
                }
            }
        }
    }

    public BLEDpResponseBean getResponseBean() {
        return responseBean;
    }


    /**
     * 数据上传至服务器
     */
    private void reportToServer(int protocolVersion, int dpsTime, String dps, boolean useSharedPreferenceCmd) {
        // Callers pass reportString here, so raw dps travel as Base64.
        dpReporter.reportDps(virtualDevId, dps, dpsTime, protocolVersion, useSharedPreferenceCmd, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean o, String s) {
                L.d(TAG, "bleDeviceDpReport  onFailure:" + bizResponse.getErrorCode() + "  " + bizResponse.getErrorMsg());
                postStatus("[dps]upload to server:error = " + bizResponse.getErrorMsg());
                // Stored with the original dpsTime, and resent by flushVirtualDevCache through the
                // batch cache.
                virtualDevCache.saveDps(dpsTime, dps);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean o, String s) {
                L.d(TAG, "bleDeviceDpReport  onSuccess " + o);
                postStatus("[dps]upload to server:" + o);
            }
        });
    }

    /**
     * Logs under devId, the first argument of bindDevice.
     */
    private void postStatus(String data) {
        BleLogger.INSTANCE.logBle(devId, data);
    }

    /**
     * Does nothing until bindDevice has set the cache key.
     */
    public void flushVirtualDevCache() {
        if (!TextUtils.isEmpty(virtualDevCache.getCacheKey())) {
            virtualDevCache.loadCachedDps();
        }
    }
}
