/*
 * Builds and forwards analytics events about BLE devices to the log plugin that PluginManager
 * returns, and does nothing when no plugin is registered. The record methods fill one
 * MeshLogUploadDataBean each, with a type code from EventConstant, the device id and an optional
 * description or dp map. sendEvent wraps that bean in a one-element list under the key "data" and
 * hands it to temporaryEvent. The plugin can later pass its queued entries to handleEventList,
 * which merges them into one batch. event skips the bean path and forwards a caller-built map
 * unchanged.
 */
package com.tuya.sdk.ble.core.analysis;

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

public class BleAnalysisLogUtil {
    /**
     * Passes eventId and publicMap straight to the plugin's event method. When PluginManager has
     * no ITuyaLogPlugin service, the call is dropped without error.
     */
    public static void event(String eventId, Map<String, Object> publicMap) {
        ITuyaLogPlugin service = PluginManager.service(ITuyaLogPlugin.class);
        if (service != null) {
            service.event(eventId,publicMap);
        }
    }

    public static void activeEventRecord(String devId) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        bean.setType(EventConstant.TYPE_BLE_DEVICE_ACTIVE);
        bean.setDevId(devId);
        sendEvent(bean);
    }

    /**
     * The description depends on isSuccess. For example, isSuccess false with errorMsg "timeout"
     * gives "delete failure,error:timeout". errorMsg is ignored on success.
     */
    public static void removeEventRecord(String devId, boolean isSuccess, String errorMsg) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        bean.setType(EventConstant.TYPE_BLE_DEVICE_DELETE);
        bean.setDevId(devId);
        if (isSuccess) {
            bean.setDes("delete success");
        } else {
            bean.setDes("delete failure,error:"+ errorMsg);
        }
        sendEvent(bean);
    }

    /**
     * Only offline records carry a description. It reflects the Bluetooth adapter state when this
     * method runs, not when the device dropped.
     */
    public static void onlineEventRecord(String devId,boolean isOnline) {
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        if (isOnline) {
            bean.setType(EventConstant.TYPE_BLE_DEVICE_ONLINE);
        }else {
            bean.setType(EventConstant.TYPE_BLE_DEVICE_OFFLINE);
            if (BluetoothUtils.isBluetoothEnabled()) {
                bean.setDes("bluetooth open");
            }else {
                bean.setDes("bluetooth close");
            }
        }
        bean.setDevId(devId);
        sendEvent(bean);
    }

    public static void dpsEventRecord(String devId,String dps,boolean isSend) {
        // Parsing into a LinkedHashMap keeps the dp keys in their JSON order. If parsing yields
        // null or an empty map, nothing is recorded.
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>(){});
        if (dpMap == null || dpMap.isEmpty()){
            return;
        }
        MeshLogUploadDataBean bean = new MeshLogUploadDataBean();
        if (isSend) {
            bean.setType(EventConstant.TYPE_BLE_DEVICE_DPS_SENDER);
        }else {
            bean.setType(EventConstant.TYPE_BLE_DEVICE_DPS_RECEIVE);
        }
        bean.setDevId(devId);
        bean.setDps(dpMap);
        sendEvent(bean);
    }

    /**
     * Every bean is sent as its own list under "data", so handleEventList can later concatenate
     * these lists across queued entries.
     */
    private static void sendEvent(MeshLogUploadDataBean bean) {
        List<MeshLogUploadDataBean> dataList = new ArrayList<>();
        dataList.add(bean);
        HashMap<String, Object> logMap = new HashMap<>();
        logMap.put("data", dataList);
        ITuyaLogPlugin service = PluginManager.service(ITuyaLogPlugin.class);
        if (service != null) {
            // The same constant serves as both the event id and the repeat key. The value 10 is
            // passed through as given, and the callback decides how queued entries are combined.
            service.temporaryEvent(
                    EventConstant.EVENT_ID_BLE_BUSINESS,
                    EventConstant.EVENT_ID_BLE_BUSINESS,
                    logMap,
                    10, new ITemporaryCallBack() {
                        @Override
                        public List<Map<String, Object>> onHandler(String eventId, String repeatKey, List<Map<String, Object>> list) {
                            return handleEventList(list);
                        }
                    });
        }
    }

    /**
     * Concatenates the "data" lists of all queued maps in list order. For example, three maps
     * holding one bean each become a single map holding three beans. An entry whose "data" is
     * absent is skipped. An entry that throws while being read is printed and skipped. If no beans
     * remain, the method returns null rather than an empty list.
     */
    private static List<Map<String, Object>> handleEventList(List<Map<String, Object>> list) {
        List<MeshLogUploadDataBean> allDataBean = new ArrayList<>();
        for (Map<String, Object> logBeanMap : list) {
            try {
                List<MeshLogUploadDataBean> dataBeanList = (List<MeshLogUploadDataBean>) logBeanMap.get("data");
                if (dataBeanList != null) {
                    allDataBean.addAll(dataBeanList);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!allDataBean.isEmpty()) {
            HashMap<String, Object> logMap = new HashMap<>();
            logMap.put("data", allDataBean);
            List<Map<String, Object>> sendList = new ArrayList<>();
            sendList.add(logMap);
            return sendList;
        }

        return null;
    }
}
