/*
 * Builds mesh log records of numbered types for device reports, deletions, Bluetooth state and
 * sent or received dps, and queues each one through the log plugin as a temporary event. The
 * device, delete, Bluetooth and dps reports each fill a MeshLogUploadDataBean and call uploadLog,
 * which wraps the bean as a one-element list under "data". The handler it passes,
 * temporaryHandler, merges the "data" lists of the maps it is given into one. When no log plugin
 * service is registered, reportEvent and uploadLog drop their data without notice.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.MeshLogUploadDataBean;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeshLogReporter {
    /**
     * Sends a named event with the given map directly, without wrapping it in a bean.
     */
    public static void reportEvent(String eventName, Map<String, Object> json) {
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.event(eventName, json);
        }
    }

    public static void reportDevice(String devId) {
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        uploadDataBean.setType(1);
        uploadDataBean.setDevId(devId);
        uploadLog(uploadDataBean);
    }

    /**
     * 报告删除设备
     */
    public static void reportDeleteResult(String devId, boolean success, String errorMessage) {
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        uploadDataBean.setType(4);
        uploadDataBean.setDevId(devId);
        if (success) {
            uploadDataBean.setDes("delete success");
        } else {
            uploadDataBean.setDes("delete failure,error:" + errorMessage);
        }
        uploadLog(uploadDataBean);
    }

    /**
     * 报告蓝牙状态
     */
    public static void reportBluetoothState(String devId, boolean bluetoothState) {
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        if (bluetoothState) {
            uploadDataBean.setType(2);
        } else {
            uploadDataBean.setType(3);
            boolean enabled = BluetoothUtils.isBluetoothEnabled();
            if (enabled) {
                uploadDataBean.setDes("bluetooth open");
            } else {
                uploadDataBean.setDes("bluetooth close");
            }
        }
        uploadDataBean.setDevId(devId);
        uploadLog(uploadDataBean);
    }

    /**
     * Parses dps as a JSON object and keeps its key order; an empty object sends nothing. Type 5
     * marks sent data and type 6 marks received data.
     */
    public static void reportDps(String devId, String dps, boolean isSend) {
        LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        if (dpsMap.isEmpty()) {
            return;
        }
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        if (isSend) {
            uploadDataBean.setType(5);
        } else {
            uploadDataBean.setType(6);
        }
        uploadDataBean.setDevId(devId);
        uploadDataBean.setDps(dpsMap);
        uploadLog(uploadDataBean);
    }

    public static void uploadLog(MeshLogUploadDataBean data) {
        List<MeshLogUploadDataBean> objList = new ArrayList<>();
        objList.add(data);
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("data", objList);
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            // The same fixed identifier is passed as both the event id and the group, with 10 as
            // the numeric setting; the callback merges batched data through temporaryHandler.
            logPlugin.temporaryEvent("c07fd4cf7b4790aac531f45f3cd7cc6f",
                    "c07fd4cf7b4790aac531f45f3cd7cc6f",
                    mapParam, 10, new ITemporaryCallBack() {
                        @Override
                        public List<Map<String, Object>> onHandler(String eventId, String partGroup, List<Map<String, Object>> dataList) {
                            return temporaryHandler(dataList);
                        }
                    });
        }
    }

    /**
     * Flattens the "data" list of every map into one list; e.g. two maps holding [a] and [b, c]
     * give a single map with data [a, b, c]. A map with no data is skipped, and one whose data is
     * not a list has its stack trace printed and is skipped. If nothing remains, the result is
     * null.
     */
    public static List<Map<String, Object>> mergeDataLists(List<Map<String, Object>> mapDataList) {
        List<Object> newDataList = new ArrayList<>();
        for (Map<String, Object> mapData : mapDataList) {
            try {
                List<Object> dataList = (List<Object>) mapData.get("data");
                if (dataList != null) {
                    newDataList.addAll(dataList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!newDataList.isEmpty()) {
            Map<String, Object> param = new HashMap<>();
            param.put("data", newDataList);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(param);
            return list;
        } else {
            return null;
        }
    }

    /**
     * Casts the raw list and delegates to mergeDataLists; its result, which can be null, is what
     * onHandler returns.
     */
    public static List temporaryHandler(List dataList) {
        List<Map<String, Object>> mapDataList = (List<Map<String, Object>>) dataList;
        mapDataList = mergeDataLists(mapDataList);
        return mapDataList;
    }
}
