/*
 * Builds mesh device log records for activation, removal, local online/offline changes and DP
 * send/receive. Each record is a list of MeshLogUploadDataBean stored under the "data" key. The
 * records go to the ITuyaLogPlugin service from PluginManager, and every call does nothing when
 * that plugin is absent. Records are queued through temporaryEvent under one fixed string used as
 * both id and repeat key. handleEventList is the callback that merges the maps the plugin passes
 * back into one map, and pushTemporary calls pushTemporaryEvent for that key with the same
 * callback.
 */
package com.tuya.sdk.bluemesh.mesh.utils;

import com.tuya.sdk.blelib.utils.BluetoothUtils;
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

public class MeshLogServiceUtil {


    /**
     * Uses the same id, repeat key and callback as sendEvent, so maps queued there are merged by
     * handleEventList when the plugin invokes the callback.
     */
    public static void pushTemporary() {
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.pushTemporaryEvent("c07fd4cf7b4790aac531f45f3cd7cc6f", "c07fd4cf7b4790aac531f45f3cd7cc6f", new ITemporaryCallBack() {
                @Override
                public List<Map<String, Object>> onHandler(String id, String repeatKey, List<Map<String, Object>> dataList) {
                    return handleEventList(dataList);
                }
            });

        }
    }

    /**
     * Forwards unchanged to the plugin's beginEvent, as endEvent and event do for their calls.
     */
    public static void beginEvent(String projectName, Object eventKey, Map<String, Object> publicParams, Map<String, Object> privateParams) {
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.beginEvent(projectName, eventKey, publicParams, privateParams);
        }
    }

    public static void endEvent(Object eventKey, Map<String, Object> publicParams, Map<String, Object> privateParams) {
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.endEvent(eventKey, publicParams, privateParams);
        }
    }


    public static void event(String eventId, Map<String, Object> params) {
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.event(eventId, params);
        }
    }


    /**
     * 激活日志
     */
    public static void activateEvent(String devId) {
        // Activation is logged as a single bean of type 1 with only devId set.
        List<MeshLogUploadDataBean> dataBeans = new ArrayList<>();
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        uploadDataBean.setType(1);
        uploadDataBean.setDevId(devId);
        dataBeans.add(uploadDataBean);
        Map logMap = new HashMap<>();
        logMap.put("data", dataBeans);
        sendEvent(logMap);

    }

    /**
     * Queues logMap with 10 as the fourth argument; the callback folds the maps the plugin hands
     * back into one.
     */
    private static void sendEvent(Map logMap) {
        ITuyaLogPlugin logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        if (logPlugin != null) {
            logPlugin.temporaryEvent("c07fd4cf7b4790aac531f45f3cd7cc6f", "c07fd4cf7b4790aac531f45f3cd7cc6f", logMap, 10, new ITemporaryCallBack() {
                @Override
                public List<Map<String, Object>> onHandler(String id, String repeatKey, List<Map<String, Object>> dataList) {
                    return handleEventList(dataList);
                }
            });

        }
    }

    /**
     * Concatenates the "data" lists of every map in dataList, in order, and returns them as a
     * single-element list holding one map. Maps without "data" are skipped, and if no beans remain
     * the result is null, not an empty list. Example: two maps holding 1 and 2 beans yield one map
     * whose "data" has 3 beans.
     */
    private static List<Map<String, Object>> handleEventList(List<Map<String, Object>> dataList) {
        List<MeshLogUploadDataBean> allDataBean = new ArrayList<>();
        for (Map<String, Object> itemData : dataList) {
            // Unchecked cast that relies on every "data" value being a List of
            // MeshLogUploadDataBean, as this class stores it.
            List<MeshLogUploadDataBean> dataBeans = (List<MeshLogUploadDataBean>) itemData.get("data");
            if (dataBeans != null) {
                allDataBean.addAll(dataBeans);
            }
        }
        if (!allDataBean.isEmpty()) {
            Map logMap = new HashMap<>();
            logMap.put("data", allDataBean);
            List<Map<String, Object>> sendList = new ArrayList<>();
            sendList.add(logMap);
            return sendList;
        }

        return null;
    }

    /**
     * 删除日志记录
     *
     * @param devId     设备的devId
     * @param isSuccess 是否删除成功
     * @param localMsg  删除失败的错误信息
     */
    public static void removeEvent(String devId, boolean isSuccess, String localMsg) {
        List<MeshLogUploadDataBean> dataBeans = new ArrayList<>();
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        // Type 4 marks removal; the description carries localMsg only when removal failed.
        uploadDataBean.setType(4);
        uploadDataBean.setDevId(devId);
        if (isSuccess) {
            uploadDataBean.setDes("delete success");
        } else {
            uploadDataBean.setDes("delete failure,error:" + localMsg);
        }
        dataBeans.add(uploadDataBean);
        Map logMap = new HashMap<>();
        logMap.put("data", dataBeans);
        sendEvent(logMap);
    }

    /**
     * 本地在线服务的日志记录
     */
    public static void onlineEvent(List<String> nodeList, String meshId, boolean isOnline) {
        // Null or empty input queues nothing.
        if (nodeList == null || nodeList.isEmpty()) {
            return;
        }
        List<DeviceBean> list = new ArrayList<>();
        for (String nodeId : nodeList) {
            // Resolves each node id within meshId to its sub-device; ids with no matching device
            // are dropped without a record.
            DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(meshId, nodeId);
            if (deviceBean != null) {
                list.add(deviceBean);
            }
        }
        onlineEvent(list, isOnline);
    }

    /**
     * 本地在线状态变化的日志记录
     */
    public static void onlineEvent(List<DeviceBean> list, boolean isOnline) {
        if (list == null || list.isEmpty()) {
            return;
        }
        List<MeshLogUploadDataBean> dataBeans = new ArrayList<>();
        for (DeviceBean deviceModel : list) {
            // Devices whose getIsLocalOnline already equals isOnline are skipped, so only changes
            // of state are logged.
            if (deviceModel.getIsLocalOnline() == isOnline) {
                continue;
            }
            MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
            if (isOnline) {
                // Type 2 is going online and type 3 is going offline; offline records also note
                // whether Bluetooth is enabled when this runs.
                uploadDataBean.setType(2);
            } else {
                uploadDataBean.setType(3);
                if (BluetoothUtils.isBluetoothEnabled()) {
                    uploadDataBean.setDes("bluetooth open");
                } else {
                    uploadDataBean.setDes("bluetooth close");
                }
            }
            uploadDataBean.setDevId(deviceModel.getDevId());
            dataBeans.add(uploadDataBean);
        }

        // If every device was skipped, no event is queued.
        if (dataBeans.isEmpty()) {
            return;
        }

        Map logMap = new HashMap<>();
        logMap.put("data", dataBeans);
        sendEvent(logMap);
    }

    /**
     * 记录dp的发送与接收
     */
    public static void sendDpEvent(String devId, String dps, boolean isSend) {
        // dps is parsed as a JSON object; LinkedHashMap keeps the key order of the JSON text in
        // the logged dps.
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        // An empty JSON object produces no record.
        if (dpMap.isEmpty()) {
            return;
        }
        List<MeshLogUploadDataBean> dataBeans = new ArrayList<>();
        MeshLogUploadDataBean uploadDataBean = new MeshLogUploadDataBean();
        // Type 5 is for sent DPs and type 6 is for received ones.
        if (isSend) {
            uploadDataBean.setType(5);
        } else {
            uploadDataBean.setType(6);
        }
        uploadDataBean.setDevId(devId);
        uploadDataBean.setDps(dpMap);
        dataBeans.add(uploadDataBean);
        Map logMap = new HashMap<>();
        logMap.put("data", dataBeans);
        sendEvent(logMap);
    }
}
