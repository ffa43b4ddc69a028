/*
 * Sends mesh device events to the log plugin that PluginManager provides, and each method that
 * looks it up returns quietly when that plugin is absent. The report methods build
 * MeshLogUploadDataBean records, put the list in a map under "data" and pass the map to
 * sendLogData. sendLogData hands the map to the plugin's temporaryEvent together with a callback.
 * When the plugin calls back with queued entries, collectLogData merges their "data" lists into a
 * single entry; pushTemporaryLog registers the same merge under the same event key.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.MeshLogUploadDataBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.sdk.api.ITemporaryCallBack;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceStatusUpdater {

    /**
     * Passes the same two key strings as sendLogData and the same merging callback, so both paths
     * shape queued data identically.
     */
    public static void pushTemporaryLog() {
        ITuyaLogPlugin logInstance = PluginManager.service(ITuyaLogPlugin.class);
        if (logInstance != null) {
            logInstance.pushTemporaryEvent("c07fd4cf7b4790aac531f45f3cd7cc6f", "c07fd4cf7b4790aac531f45f3cd7cc6f", new ITemporaryCallBack() {
                @Override
                public List<Map<String, Object>> onHandler(String debugKey, String eventId, List<Map<String, Object>> temporaryDatas) {
                    return collectLogData(temporaryDatas);
                }
            });
        }
    }

    public static void beginEventLog(String tag, Object key, Map<String, Object> attributes, Map<String, Object> extraInfo) {
        ITuyaLogPlugin logInstance = PluginManager.service(ITuyaLogPlugin.class);
        if (logInstance != null) {
            logInstance.beginEvent(tag, key, attributes, extraInfo);
        }
    }

    public static void endEventLog(Object key, Map<String, Object> attributes, Map<String, Object> extraInfo) {
        ITuyaLogPlugin logInstance = PluginManager.service(ITuyaLogPlugin.class);
        if (logInstance != null) {
            logInstance.endEvent(key, attributes, extraInfo);
        }
    }

    public static void logEvent(String key, Map<String, Object> attributes) {
        ITuyaLogPlugin logInstance = PluginManager.service(ITuyaLogPlugin.class);
        if (logInstance != null) {
            logInstance.event(key, attributes);
        }
    }

    //1:上报deviceId,2:上报在线,3:上报离线,4:上报删除,5/6:上报dp点
    public static void reportDeviceId(String deviceId) {
        List<MeshLogUploadDataBean> logDataList = new ArrayList<>();
        MeshLogUploadDataBean deviceIdLog = new MeshLogUploadDataBean();
        deviceIdLog.setType(1);
        deviceIdLog.setDevId(deviceId);
        logDataList.add(deviceIdLog);
        Map<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("data", logDataList);
        sendLogData(eventInfo);
    }

    public static void sendLogData(Map eventInfo) {
        ITuyaLogPlugin logInstance = PluginManager.service(ITuyaLogPlugin.class);
        if (logInstance != null) {
            // The plugin receives the 10 and the callback as given; the callback's return value is
            // the merged list from collectLogData.
            logInstance.temporaryEvent("c07fd4cf7b4790aac531f45f3cd7cc6f",
                    "c07fd4cf7b4790aac531f45f3cd7cc6f", eventInfo, 10,
                    new ITemporaryCallBack() {
                        @Override
                        public List<Map<String, Object>> onHandler(String tcpKey, String tag, List<Map<String, Object>> modelList) {
                            return collectLogData(modelList);
                        }
                    });
        }
    }

    /**
     * Flattens the "data" lists of all entries into one. Example: entries holding 2 and 3 records
     * plus one entry with no "data" give a single map whose "data" holds 5 records in input order.
     * When no records are found, including for an empty input list, it returns null rather than an
     * empty list.
     */
    public static List<Map<String, Object>> collectLogData(List<Map<String, Object>> modelList) {
        List<Map<String, Object>> aggregatedData = new ArrayList<>();
        for (Map<String, Object> modelMap : modelList) {
            // The cast is unchecked; a missing "data" key yields null and that entry is skipped.
            List<Map<String, Object>> currentList = (List<Map<String, Object>>) modelMap.get("data");
            if (currentList == null) continue;
            aggregatedData.addAll(currentList);
        }

        if (!aggregatedData.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("data", aggregatedData);
            List<Map<String, Object>> resultList = new ArrayList<>();
            resultList.add(result);
            modelList = resultList;
        } else {
            modelList = null;
        }

        return modelList;
    }

    /**
     * Builds a type 4 record whose description carries the outcome; for example, a failure with
     * code "E1" gives "delete failure,error:E1".
     */
    public static void reportDeleteResult(String deviceId, boolean isSuccess, String errorCode) {
        List<MeshLogUploadDataBean> logDataList = new ArrayList<>();
        MeshLogUploadDataBean deviceIdLog = new MeshLogUploadDataBean();
        deviceIdLog.setType(4);
        deviceIdLog.setDevId(deviceId);
        if (isSuccess) {
            deviceIdLog.setDes("delete success");
        } else {
            deviceIdLog.setDes("delete failure,error:" + errorCode);
        }
        logDataList.add(deviceIdLog);
        Map<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("data", logDataList);
        sendLogData(eventInfo);
    }

    public static void reportSubDevicesOnline(List<String> subDeviceIds, String deviceId, boolean isOnline) {
        // A null or empty list returns before any device lookup.
        if (subDeviceIds == null || subDeviceIds.isEmpty()) return;
        List<DeviceBean> deviceBeanList = new ArrayList<>();
        for (String nodeId : subDeviceIds) {
            // Each node ID is resolved under deviceId. IDs without a bean are dropped, and if none
            // remain, reportOnlineStatus sends nothing.
            final DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(deviceId, nodeId);
            if (deviceBean != null) {
                deviceBeanList.add(deviceBean);
            }
        }
        reportOnlineStatus(deviceBeanList, isOnline);
    }

    public static void reportOnlineStatus(List<DeviceBean> deviceBeans, boolean isOnline) {
        // A null or empty list sends nothing.
        if ((deviceBeans != null && !deviceBeans.isEmpty())) {
            List<MeshLogUploadDataBean> logDataList = new ArrayList<>();
            for (DeviceBean deviceBeanTemp : deviceBeans) {
                final DeviceBean deviceBean = deviceBeanTemp;
                // Only devices whose local online flag differs from isOnline are reported, so
                // repeating the current state sends nothing.
                if (deviceBean.getIsLocalOnline() == isOnline) continue;
                final MeshLogUploadDataBean dataBean = new MeshLogUploadDataBean();
                if (isOnline) {
                    dataBean.setType(2);
                } else {
                    dataBean.setType(3);
                    // Offline records also note whether the Bluetooth adapter was enabled when the
                    // report was made.
                    if(BluetoothAdapterUtils.isBluetoothEnabled()) {
                        dataBean.setDes("bluetooth open");
                    } else {
                        dataBean.setDes("bluetooth close");
                    }
                }
                dataBean.setDevId(deviceBean.getDevId());
                logDataList.add(dataBean);
            }
            // The list is empty when every device already had the requested state; in that case no
            // event is sent.
            if (logDataList.isEmpty()) return;
            final Map<String, Object> eventInfo = new HashMap<>();
            eventInfo.put("data", logDataList);
            sendLogData(eventInfo);
        }
    }

    public static void reportDps(String deviceId, String dpsStr, boolean isOnline) {
        // Parses dpsStr as a JSON object into a LinkedHashMap, so the dp keys keep their order in
        // the record.
        LinkedHashMap<String, Object> dpPointMap = JSONObject.parseObject(dpsStr, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // An empty object such as "{}" produces no event.
        if (dpPointMap.isEmpty()) return;
        List<MeshLogUploadDataBean> logDataList = new ArrayList<>();
        MeshLogUploadDataBean log = new MeshLogUploadDataBean();
        if (isOnline) {
            log.setType(5);
        } else {
            log.setType(6);
        }
        log.setDevId(deviceId);
        log.setDps(dpPointMap);
        logDataList.add(log);
        Map<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("data", logDataList);
        sendLogData(eventInfo);
    }

}
