/*
 * Translates between datapoint JSON commands and SIG Mesh proxy actions, and from incoming status
 * messages back to datapoint JSON. Outgoing, getCommandAciton rewrites dp ids as codes, and each
 * switch-family code becomes a Generic OnOff Set or Get for the element given by the offset table.
 * Incoming, receiveDataUpdate splits the source address into node and element, resolves the
 * matching switch code from the device schema, and updateCache turns codes back into dp ids and
 * merges them into the cached response bean. The two static tables drive both directions, and the
 * vendor-model helpers build Tuya vendor Set and Get actions for subclasses.
 */
package com.tuya.sdk.sigmesh.parse;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.GenericOnOffGetAction;
import com.tuya.sdk.sigmesh.action.GenericOnOffSetAction;
import com.tuya.sdk.sigmesh.action.GenericOnOffSetUnacknowledgedAction;
import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.action.TuyaVendorModelGetAction;
import com.tuya.sdk.sigmesh.action.TuyaVendorModelSetAction;
import com.tuya.sdk.sigmesh.action.TuyaVendorModelSetUnacknowledgedAction;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.provisioner.GenericOnOffStatus;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataTypeEnum;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TuyaSigMeshParser implements ITuyaSigMeshParser {

    public static final String SWITCH_CODE = "switch";
    /**
     * Maps each switch-family dp code to the local family name "switch". getDpcodeList inverts it,
     * and getCommandAciton uses it to decide which entries become OnOff actions.
     */
    protected static final Map<String, String> DP_CODE_MAP = new HashMap<>();
    /**
     * Element offset per code: switch_n targets element n-1, and switch_led and switch_1 both
     * target element 0. A code absent here falls back to element 0 in getCommandAciton and is
     * never matched in getDpCode.
     */
    protected static final Map<String, Integer> DP_CODE_OFFSET_MAP = new HashMap<>();

    static {
        DP_CODE_MAP.put("switch_led", SWITCH_CODE);
        DP_CODE_MAP.put("switch_1", SWITCH_CODE);
        DP_CODE_MAP.put("switch_2", SWITCH_CODE);
        DP_CODE_MAP.put("switch_3", SWITCH_CODE);
        DP_CODE_MAP.put("switch_4", SWITCH_CODE);
        DP_CODE_MAP.put("switch_5", SWITCH_CODE);
        DP_CODE_MAP.put("switch_6", SWITCH_CODE);
        DP_CODE_MAP.put("switch_7", SWITCH_CODE);
        DP_CODE_OFFSET_MAP.put("switch_led",  0);
        DP_CODE_OFFSET_MAP.put("switch_1",  0);
        DP_CODE_OFFSET_MAP.put("switch_2",  1);
        DP_CODE_OFFSET_MAP.put("switch_3",  2);
        DP_CODE_OFFSET_MAP.put("switch_4",  3);
        DP_CODE_OFFSET_MAP.put("switch_5",  4);
        DP_CODE_OFFSET_MAP.put("switch_6",  5);
        DP_CODE_OFFSET_MAP.put("switch_7",  6);
    }


    @Override
    public List<ProxyCommandAction> getCommandAciton(String command, Map<String, SchemaBean> schemaBeanMap, boolean isAck) {
        // The command arrives keyed by dp id and is converted to codes first so its keys can be
        // looked up in DP_CODE_MAP. LinkedHashMap keeps the command's key order, so the actions
        // come back in the order the dps appear.
        command = SigMeshDpParserFactory.getDpCodeByDp(schemaBeanMap, command);
        List<ProxyCommandAction> actionList = new ArrayList<>();
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(command, new TypeReference<LinkedHashMap<String, Object>>() {
        }, new Feature[0]);
        for (Map.Entry<String, Object> entry : dpMap.entrySet()) {
            String key = entry.getKey();
            // Keys outside the switch family produce no action here; TextUtils.equals also copes
            // with the null that DP_CODE_MAP returns for unknown keys.
            if (TextUtils.equals(DP_CODE_MAP.get(key), SWITCH_CODE)) {
                int index = 0;
                if (DP_CODE_OFFSET_MAP.containsKey(key)) {
                    index = DP_CODE_OFFSET_MAP.get(key);
                }
                // A null value means a query: {"switch_2":null} yields a Get for element 1, while
                // {"switch_2":true} yields a Set to on for element 1. A non-null value is cast to
                // boolean, so any other type throws ClassCastException.
                if (entry.getValue() != null) {
                    boolean value = (boolean) entry.getValue();
                    actionList.add(createOnOffAction(value, isAck, index));
                } else {
                    actionList.add(createOnOffGetAction(index));
                }
            }
        }
        return actionList;
    }

    /**
     * isAck picks between the acknowledged Set and its unacknowledged variant; both take a
     * sequence number from SigMeshLocalManager when built.
     */
    protected ProxyCommandAction createOnOffAction(boolean isOpen, boolean isAck, int index) {
        if (isAck) {
            GenericOnOffSetAction onOffSetAction = new GenericOnOffSetAction(isOpen, SigMeshLocalManager.getInstance().getSeqNumber());
            onOffSetAction.setElementIndex(index);
            return onOffSetAction;
        } else {
            GenericOnOffSetUnacknowledgedAction onOffSetUnackAction = new GenericOnOffSetUnacknowledgedAction(isOpen, SigMeshLocalManager.getInstance().getSeqNumber());
            onOffSetUnackAction.setElementIndex(index);
            return onOffSetUnackAction;
        }
    }


    protected ProxyCommandAction createOnOffGetAction(int index) {
        GenericOnOffGetAction onOffGetAction = new GenericOnOffGetAction();
        onOffGetAction.setElementIndex(index);
        return onOffGetAction;
    }

    @Override
    public List<ProxyCommandAction> createOnlineStatusAciton() {
        List<ProxyCommandAction> actionList = new ArrayList<>();
        actionList.add(createOnOffGetAction(0));
        return actionList;
    }

    @Override
    public List<ProxyCommandAction> getQueryAllStatusAciton() {
        List<ProxyCommandAction> actionList = new ArrayList<>();
        actionList.add(createOnOffGetAction(0));
        return actionList;
    }

    @Override
    public String receiveDataUpdate(String meshId, MeshMessage meshMessage) {
        Map<String, Object> map = new HashMap<>();
        String nodeId = "";
        if (meshMessage instanceof GenericOnOffStatus) {
            GenericOnOffStatus genericStatusMessage = (GenericOnOffStatus) meshMessage;
            // Example: source 0x0013 gives 0x0013 & 0xfff8 = 0x0010, so elementIndex is 3 and
            // nodeId is "0010".
            int meshAddressTemp = genericStatusMessage.getSrcAddress();
            // the low three address bits select the element within the node
            int meshAddress = meshAddressTemp & 0xfff8;
            int elementIndex = meshAddressTemp - meshAddress;
            nodeId = String.format("%04x", meshAddress);
            // deviceBean is null when no sub-device matches this mesh and node; getDpCode then
            // falls back to a code without a schema.
            DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(meshId, nodeId);
            String dpCode = getDpCode("switch", deviceBean, elementIndex);
            // When the status carries a target state, it takes precedence over the present state.
            if (genericStatusMessage.getTargetState() != null) {
                map.put(dpCode, genericStatusMessage.getTargetState());
            } else {
                map.put(dpCode, genericStatusMessage.getPresentState());
            }
        }
        // A message other than GenericOnOffStatus leaves the map empty, so "" is returned and the
        // cache is not touched.
        if (map.size() == 0) {
            return "";
        }
        String dpCodes = JSONObject.toJSONString(map);
        return updateCache(dpCodes, meshId, nodeId);
    }

    /**
     * Without a schema, returns the first code from getDpcodeList, whose order follows HashMap
     * iteration. With a schema, it keeps the codes the schema declares and returns the first whose
     * offset equals the element index. It returns "" if none matches, for example element 3 on a
     * device declaring only switch_1 and switch_2. switch_led and switch_1 share offset 0, so if
     * both are declared, the one collected first wins.
     */
    private String getDpCode(String switchCode, DeviceBean deviceBean, int offset) {
        List<String> dpCodes = getDpcodeList(switchCode);
        if (deviceBean == null || deviceBean.getSchemaMap() == null) {
            if (dpCodes.size() > 0) {
                return dpCodes.get(0);
            }
            return "";
        }

        Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();
        List<String> dpCodeTemp = new ArrayList<>();
        for (Map.Entry<String, SchemaBean> schemaBeanEntry : schemaBeanMap.entrySet()) {
            for (String dpCode : dpCodes) {
                if (TextUtils.equals(schemaBeanEntry.getValue().getCode(), dpCode)) {
                    dpCodeTemp.add(dpCode);
                }
            }
        }
        for (String dpCode : dpCodeTemp) {
            if (DP_CODE_OFFSET_MAP.containsKey(dpCode)) {
                if (DP_CODE_OFFSET_MAP.get(dpCode) == offset) {
                    L.d(TAG, "found dpCode:" + dpCode);
                    return dpCode;
                }
            }
        }
        return "";
    }

    /**
     * When the device is known, the code-keyed JSON is rewritten with dp-id keys from its schema;
     * otherwise the codes are returned unchanged. Each key of the cached dps is overwritten with
     * the new value, and the returned string is what receiveDataUpdate hands back to its caller.
     */
    protected String updateCache(String dpCodes, String meshId, String nodeId) {
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDevRespBean(meshId, nodeId);
        DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(meshId, nodeId);
        String dps = dpCodes;
        if (deviceBean != null) {
            dps = SigMeshDpParserFactory.getDpsByDpCodes(deviceBean.getSchemaMap(), dps);
        }
        if (deviceRespBean != null) {
            LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
            }, new Feature[0]);
            deviceRespBean.getDps().putAll(dpsMap);
        }
        return dps;
    }

    /**
     * Inverse lookup of DP_CODE_MAP: it collects every code whose family equals localCode, in
     * HashMap iteration order.
     */
    private List<String> getDpcodeList(String localCode) {
        List<String> dpcodeList = new ArrayList<>();
        for (Map.Entry<String, String> entry : DP_CODE_MAP.entrySet()) {
            if (TextUtils.equals(entry.getValue(), localCode)) {
                dpcodeList.add(entry.getKey());
            }
        }
        return dpcodeList;
    }

    /**
     * isAck selects the acknowledged vendor Set over the unacknowledged one; the same list of dp
     * beans goes into either.
     */
    protected ProxyCommandAction createVendorAction(List<DpCommandBean> dpCommandBeans, boolean isAck) {
        if (isAck) {
            return new TuyaVendorModelSetAction(dpCommandBeans);
        }
        return new TuyaVendorModelSetUnacknowledgedAction(dpCommandBeans);
    }


    /**
     * For obj-typed schemas the dp type is the schema type, and an enum value is sent as its index
     * in the property's range list. For example, range ["low","mid","high"] with value "mid" gives
     * 1, and a value not in the range gives -1. Bitmap returns null. All other types keep the raw
     * type and value.
     */
    protected DpCommandBean createDpCommandBean(String dp, Object value, SchemaBean schemaBean) {
        DpCommandBean dpBean = new DpCommandBean();
        dpBean.setDpId(dp);
        dpBean.setDpValue(value);

        if (schemaBean.getType().equals(DataTypeEnum.OBJ.getType())) {
            dpBean.setDpType(schemaBean.getSchemaType());

            if (TextUtils.equals(schemaBean.getSchemaType(), "enum")) {
                JSONObject enumJson = JSON.parseObject(schemaBean.getProperty());
                JSONArray range = enumJson.getJSONArray("range");
                int index = -1;
                for (int i = 0; i < range.size(); i++) {
                    // The value is cast to String, so a non-string enum value throws
                    // ClassCastException.
                    if (TextUtils.equals(range.getString(i), (String) value)) {
                        index = i;
                        break;
                    }
                }
                dpBean.setDpValue(index);
            } else if (TextUtils.equals(schemaBean.getSchemaType(), "bitmap")) {
                L.e(TAG, "bitmap not support publish");
                return null;
            }
        } else {
            dpBean.setDpType(schemaBean.getType());
        }
        return dpBean;
    }

    /**
     * Resolves the dp id and schema from the first schema entry whose code matches, and returns
     * null when the code is not in the schema. A null value becomes a vendor Get for that one dp
     * id; otherwise a single-dp Set is built.
     */
    protected ProxyCommandAction createVendorAction(String dpCode, Object value, Map<String, SchemaBean> schemaBeanMap, boolean isAck) {
        String dpId = "";
        SchemaBean schemaBean = null;
        for (Map.Entry<String, SchemaBean> entry : schemaBeanMap.entrySet()) {
            if (TextUtils.equals(entry.getValue().getCode(), dpCode)) {
                dpId = entry.getKey();
                schemaBean = entry.getValue();
                break;
            }
        }
        if (TextUtils.isEmpty(dpId) || schemaBean == null) {
            return null;
        }

        if (value == null) {
            List<String> dpList = new ArrayList<>();
            dpList.add(dpId);
            return createVendorGetAction(dpList);
        }

        DpCommandBean dpBean = createDpCommandBean(dpId, value, schemaBean);

        List<DpCommandBean> dpCommandBeans = new ArrayList<>();
        dpCommandBeans.add(dpBean);
        return createVendorAction(dpCommandBeans, isAck);
    }

    public ProxyCommandAction createVendorGetAction(List<String> dpList) {
        TuyaVendorModelGetAction action = new TuyaVendorModelGetAction(dpList);
        return action;
    }

    /**
     * Unlike the loop in createVendorAction, this keeps scanning, so if several entries share a
     * code the last one in iteration order is returned. It returns null if none matches.
     */
    protected SchemaBean getSchemaBeanByDpCode(String dpCode, Map<String, SchemaBean> schemaBeanMap) {
        SchemaBean schemaBean = null;
        for (Map.Entry<String, SchemaBean> entry : schemaBeanMap.entrySet()) {
            if (TextUtils.equals(dpCode, entry.getValue().getCode())) {
                schemaBean = entry.getValue();
            }
        }
        return schemaBean;
    }


    /**
     * Log tag passed to L by getDpCode and createDpCommandBean.
     */
    private static final String TAG = "TuyaSigMeshParser";
}
