/*
 * Builds mesh log beans for device start, deletion results, Bluetooth state and DPS changes, tags
 * each with a numeric type, and sends them all through sendLog. sendLog wraps one bean in a
 * single-element list under the "data" key and hands it to the log plugin as a temporary event.
 * The plugin later calls back with its queued events, and mergeLogList flattens them into one
 * event that holds every queued bean. reportEvent is a separate, direct path for ordinary events.
 * Nothing is sent when no ITuyaLogPlugin service is registered, so in that case every method here
 * does nothing.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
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

// Note:      日志上报辅助工具类，负责设备事件日志、蓝牙状态日志、DPS 变化日志的构建与上报
public class MeshLogReporter {

    /**
     * 通过日志插件上报普通事件
     *
     * @param eventId 事件 id
     * @param params  事件参数
     */
    public static void reportEvent(String eventId, Map<String, Object> params) {
        // The plugin is looked up on every call rather than cached, so a plugin registered later
        // is picked up by the next report.
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.event(eventId, params);
        }
    }

    /**
     * 上报设备日志
     * 对应 type 值:
     *   1
     *
     * @param devId  设备 id
     */
    public static void reportDeviceStart(String devId) {
        // Type 1 carries only the device id, with no description or dps.
        MeshLogUploadDataBean logData = new MeshLogUploadDataBean();
        logData.setType(1);
        logData.setDevId(devId);
        sendLog(logData);
    }

    /**
     * 上报删除设备完成事件
     * 对应 type 值:
     *   4 — 删除结果日志
     *
     * @param devId 设备 id
     * @param result 删除的结果
     * @param errMessage 错误信息
     */
    public static void reportDeleteResult(String devId, boolean result, String errMessage) {
        MeshLogUploadDataBean logData = new MeshLogUploadDataBean();
        logData.setType(4);      // 4 — 删除结果日志
        logData.setDevId(devId);
        // The outcome is recorded as text. A failure with errMessage "timeout" becomes "delete
        // failure,error:timeout", and a null errMessage is appended as "null".
        if (result) {
            logData.setDes("delete success");
        } else {
            logData.setDes("delete failure,error:" + errMessage);
        }
        sendLog(logData);
    }

    /**
     * 上报蓝牙状态事件
     * 对应 type 值:
     *   2 — result 为 true
     *   3 — result 为 false，附带蓝牙开关状态
     *
     * @param devId 设备 id
     * @param result 上报的结果
     */
    public static void reportBluetoothState(String devId, boolean result) {
        MeshLogUploadDataBean logData = new MeshLogUploadDataBean();
        if (result) {
            logData.setType(2);
        } else {
            logData.setType(3);
            // Only the failure branch reads the adapter state, so a type 3 log says whether
            // Bluetooth was on at the moment the failure was reported.
            if (BluetoothUtils.isBluetoothEnabled()) {
                logData.setDes("bluetooth open");
            } else {
                logData.setDes("bluetooth close");
            }
        }
        logData.setDevId(devId);
        sendLog(logData);
    }

    /**
     * 上报设备的 DPS 变化信息，DPS 为空时不上报
     * 对应 type 值:
     *   5 — isReceived 为 true
     *   6 — isReceived 为 false
     *
     * @param devId      设备 id
     * @param dps        设备的 DPS 信息
     * @param isReceived 决定上报的 type
     */
    public static void reportDpsChange(String devId, String dps, boolean isReceived) {
        // A dps of "{}" parses to an empty map, and then nothing is sent. The LinkedHashMap keeps
        // the dp keys in their JSON order inside the bean.
        LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(dps,
                new TypeReference<LinkedHashMap<String, Object>>() { }, new Feature[0]);
        if (dpsMap.isEmpty()) {
            return;
        }
        MeshLogUploadDataBean logData = new MeshLogUploadDataBean();
        if (isReceived) {
            logData.setType(5);
        } else {
            logData.setType(6);
        }
        logData.setDevId(devId);
        logData.setDps(dpsMap);
        sendLog(logData);
    }


    /**
     * 通过日志插件的临时事件上报日志
     *
     * @param logData 日志数据实体
     */
    public static void sendLog(MeshLogUploadDataBean logData) {
        // Each bean is sent on its own; batching happens later, when the plugin passes its queued
        // events to the callback.
        List<MeshLogUploadDataBean> dataBeans = new ArrayList<>();
        dataBeans.add(logData);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("data", dataBeans);

        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            // The same string, equal to BleConstants.MESH_LOG_EVENT_ID, is passed as both the
            // event id and the event key.
            logPlugin.temporaryEvent(
                    "c07fd4cf7b4790aac531f45f3cd7cc6f",
                    "c07fd4cf7b4790aac531f45f3cd7cc6f",
                    hashMap,
                    10,
                    new ITemporaryCallBack() {

                        @Override
                        public List<Map<String, Object>> onHandler(String eventId,
                                                                   String eventKey,
                                                                   List<Map<String, Object>> events) {
                            // Whatever mergeCallbackData returns is what the plugin gets back,
                            // including null when no event had data.
                            return mergeCallbackData(events);
                        }
                    });
        }
    }

    /**
     * 合并日志列表中所有 "data" 字段的项到一个列表，再包装成单个事件
     *
     * @param events 日志列表
     * @return 合并后的日志数据，没有数据时返回 null
     */
    public static List<Map<String, Object>> mergeLogList(List<Map<String, Object>> events) {
        // Example: events with data [a] and [b, c], plus one event with no "data" key, yield a
        // single map {"data": [a, b, c]}.
        List<Object> mergedData = new ArrayList<>();
        for (Map<String, Object> event : events) {
            try {
                Object dataObj = event.get("data");
                if (dataObj != null) {
                    // If "data" holds something other than a List, the cast throws. The exception
                    // is printed and only that event is skipped.
                    List<?> dataList = (List<?>) dataObj;
                    mergedData.addAll(dataList);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!mergedData.isEmpty()) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("data", mergedData);
            List<Map<String, Object>> result = new ArrayList<>();
            result.add(hashMap);
            return result;
        }
        // Returning null rather than an empty list signals that no event carried any data.
        return null;
    }

    /**
     * 合并回调数据，内部直接调用 mergeLogList
     *
     * @param events 日志列表
     * @return 合并后的日志数据
     */
    public static List mergeCallbackData(List events) {
        // Raw-typed bridge that lets the callback's List be passed to the generic merge.
        return mergeLogList(events);
    }
}
