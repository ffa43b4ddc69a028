/*
 * Handles data-point commands for devices marked virtual. It checks the requested DPs against the
 * device schema, reports the accepted ones to the cloud, merges them into the cached device DPs,
 * and returns them as JSON. All state lives in the device bean from ModuleBusiness and in one
 * shared BLEBusiness.
 */
package com.tuya.sdk.ble.core.presenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.ble.core.analysis.BleAnalysisLogUtil;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.DpsSender;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.ByteUtils;
import com.tuya.sdk.ble.core.utils.DevUtil;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VirtualBleDeviceHelper {
    private static final String TAG = "VirtualBleDeviceHelper";
    /**
     * A single shared BLEBusiness is used for every cloud report from this helper.
     */
    private static BLEBusiness bleBusiness = new BLEBusiness();

    /**
     * Returns "" when the device is unknown or not virtual, or when DpsSender yields no dp ids.
     * Returns "{}" when no entry passes the schema check, and in that case nothing is uploaded.
     */
    public static String virtualDeviceDps(String devId, String dps) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null || !deviceBean.isVirtual()) {
            return "";
        }
        // The combined result serves only as a check that the command parses into ids, types and
        // values. Its lists are not used after this check.
        DpsSender.Combine combine = DpsSender.combineSendDps(0, devId, dps);
        if (combine.dpIdList == null
                || combine.dpTypeList == null
                || combine.valueList == null
                || combine.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            return "";
        }
        Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Map<String, Object> returnDps = new HashMap<>();
        Map<String, Object> uploadDps = new HashMap<>();
        for (Map.Entry<String, Object> entry : dpMap.entrySet()) {
            // DP ids missing from the schema are skipped, as are values rejected by
            // DevUtil.checkReceiveCommand.
            SchemaBean schemaBean = schemaBeanMap.get(String.valueOf(entry.getKey()));
            if (schemaBean == null) {
                L.e(TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
                continue;
            }
            boolean checkResult = DevUtil.checkReceiveCommand(schemaBean, String.valueOf(entry.getKey()), entry.getValue());
            if (checkResult) {
                returnDps.put(String.valueOf(entry.getKey()), entry.getValue());
                uploadDps.put(String.valueOf(entry.getKey()), entry.getValue());
                // For RAW DPs the returned map keeps the hex string, while the upload map gets the
                // same bytes in Base64. For example, hex "0a1b" becomes bytes 0x0A 0x1B, which
                // encode as "Chs=".
                if (TextUtils.equals(DataTypeEnum.RAW.getType(), schemaBean.getType())) {
                    uploadDps.put(String.valueOf(entry.getKey()), ASCUtils.byteToString(Base64.encodeBase64(ByteUtils.hexStringToBytes(String.valueOf(entry.getValue())))));
                }
            }
        }

        String jsonString = new JSONObject(returnDps).toString();
        if (TextUtils.isEmpty(jsonString) || TextUtils.equals(jsonString, "{}")) {
            L.e(TAG,"updateDpStatus: dps is null ****************************");
        }else {
            uploadToServer(deviceBean, devId, 0, jsonString, new JSONObject(uploadDps).toString());
        }

        return jsonString;
    }

    /**
     * Records the DP event, starts an asynchronous cloud report with uploadDps, then merges dps
     * into the bean's cached DP map. The first key that is new or has a changed value triggers
     * putAll of the whole new map and ends the loop. If every value is unchanged, the cache is
     * left as it is.
     */
    private static void uploadToServer(DeviceBean deviceBean, String devId, int dpsTime, String dps, String uploadDps) {
        L.d(TAG, "uploadToServer uploadDps " + uploadDps + " mDevId  = " + devId);
        BleAnalysisLogUtil.dpsEventRecord(devId, dps, false);
        LinkedHashMap<String, Object> newDpMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        updateDpsToCloud(devId, dpsTime, uploadDps);
        if (deviceBean != null) {
            Map<String, Object> oldDps = deviceBean.getDps();
            for (Map.Entry<String, Object> entry : newDpMap.entrySet()) {
                String key = entry.getKey();
                L.d(TAG, "oldDps:" + oldDps.get(key));
                if (oldDps.get(key) == null || (oldDps.get(key) != null && !entry.getValue().equals(oldDps.get(key)))) {
                    oldDps.putAll(newDpMap);
                    break;
                }
            }
        }
    }

    private static void updateDpsToCloud(String devId, int dpsTime, String dps) {
        // The outcome is only logged. A failure is not retried and does not undo the local cache
        // merge done by the caller.
        bleBusiness.bleDeviceDpReport(devId, dps, dpsTime, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "bleDeviceDpReport  onFailure:" + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, "bleDeviceDpReport  onSuccess " + aBoolean);
            }
        });
    }
}
