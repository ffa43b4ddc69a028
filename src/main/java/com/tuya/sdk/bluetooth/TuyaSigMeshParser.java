/*
 * Translates between Tuya data-point payloads and SIG mesh proxy commands for switch-type devices.
 * Outgoing JSON dp maps go through parseDpItems, which uses the two static tables to find each
 * switch code's channel index and builds on/off or index-only commands. buildCommandForCode and
 * buildDpCommand instead turn a single code and value into a data-point command by looking it up
 * in the device schema. Incoming GenericOnOffStatus messages go through getValueText, which splits
 * the source address into node and channel, maps the channel back to a dp code, and passes the
 * result to updateSubDeviceDps. That method converts codes to ids and merges them into the cached
 * sub-device response.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.provisioner.GenericOnOffStatus;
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

public abstract class TuyaSigMeshParser implements SchemaParser {
    public static final String TAG = "TuyaSigMeshParser";
    public static final String SWITCH_TYPE = "switch";
    /**
     * dpCode映射为类型  例如： switch_led -> switch
     */
    public static final Map<String, String> DP_CODE_TO_TYPE = new HashMap<>();
    /**
     * Maps a switch dp code to its zero-based channel index; switch_led and switch_1 both map to
     * channel 0 and switch_7 to 6, so seven channels are addressable.
     */
    public static final Map<String, Integer> DP_CODE_TO_INDEX = new HashMap<>();


    static {
        DP_CODE_TO_TYPE.put("switch_led", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_1", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_2", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_3", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_4", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_5", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_6", SWITCH_TYPE);
        DP_CODE_TO_TYPE.put("switch_7", SWITCH_TYPE);

    }

    static {
        DP_CODE_TO_INDEX.put("switch_led", 0);
        DP_CODE_TO_INDEX.put("switch_1", 0);
        DP_CODE_TO_INDEX.put("switch_2", 1);
        DP_CODE_TO_INDEX.put("switch_3", 2);
        DP_CODE_TO_INDEX.put("switch_4", 3);
        DP_CODE_TO_INDEX.put("switch_5", 4);
        DP_CODE_TO_INDEX.put("switch_6", 5);
        DP_CODE_TO_INDEX.put("switch_7", 6);
    }

    /**
     * Reverse lookup from channel index to dp code: collects the switch codes present in the
     * device's schema, then returns the one whose DP_CODE_TO_INDEX value equals index, e.g. index
     * 3 with a schema containing switch_4 yields switch_4; an empty string is returned when
     * nothing matches.
     */
    private String findDpCode(String type, DeviceBean bean, int index) {
        List<String> codes = findDpCodesByType(type);
        if (bean != null) {
            Map<String, SchemaBean> schemaBeanMap = bean.getSchemaMap();
            List<String> codesInMap = new ArrayList<>();
            for (Map.Entry<String, SchemaBean> entry : schemaBeanMap.entrySet()) {
                for (String code : codes) {
                    if (TextUtils.equals(entry.getValue().getCode(), code)) {
                        codesInMap.add(code);
                    }
                }
            }

            for (String code : codesInMap) {
                // If a schema holds both switch_led and switch_1, both map to index 0, and
                // whichever comes first in codesInMap is returned.
                if (DP_CODE_TO_INDEX.containsKey(code) && DP_CODE_TO_INDEX.get(code) == index) {
                    L.d(TAG, "found dpCode:" + code);
                    return code;
                }
            }
        } else {
            // Without a device bean the schema can't narrow the choice, so index is ignored and
            // the first switch code in HashMap iteration order is returned.
            if (codes.size() > 0) {
                return codes.get(0);
            }
        }

        return "";
    }

    /**
     * Inverts DP_CODE_TO_TYPE for one type; the result follows HashMap iteration order and is not
     * sorted.
     */
    private List<String> findDpCodesByType(String type) {
        List<String> codes = new ArrayList<>();

        for (Map.Entry<String, String> entry : DP_CODE_TO_TYPE.entrySet()) {
            if (TextUtils.equals(entry.getValue(), type)) {
                codes.add(entry.getKey());
            }
        }

        return codes;
    }

    /**
     * 解析dp点的命令集合
     * isSingle == true 则表示当前是开关命令则调用单独开关命令，否则是多开开关
     */
    @Override
    public List<ProxyCommandAction> parseDpItems(String command, Map<String, SchemaBean> schemaMap, boolean isSingle) {
        // Keys must be codes here because the DP_CODE_TO_TYPE and DP_CODE_TO_INDEX lookups below
        // are keyed by code.
        command = DpSchemaConverter.convertIdsToCodes(schemaMap, command);
        List<ProxyCommandAction> commandActions = new ArrayList<>();
        // A LinkedHashMap keeps the JSON key order, so commands come out in the same order as the
        // payload's dps.
        Map<String, Object> parsedMaps = JSONObject.parseObject(command, new TypeReference<LinkedHashMap<String, Object>>() { });
        for (Map.Entry<String, Object> entry : parsedMaps.entrySet()) {
            String dpCode = entry.getKey();
            String dpType = DP_CODE_TO_TYPE.get(dpCode);
            int index = 0;

            // Only codes listed in DP_CODE_TO_TYPE produce a command; any other dp, including a
            // code whose type lookup returns null, is dropped.
            if (!TextUtils.equals(dpType, SWITCH_TYPE)) {
                continue;
            }

            if (DP_CODE_TO_INDEX.containsKey(dpCode)) {
                index = DP_CODE_TO_INDEX.get(dpCode);
            }

            if (entry.getValue() != null) {
                // The value must be a Boolean; any other non-null type makes this cast throw
                // ClassCastException.
                boolean turnOn = (boolean) entry.getValue();
                commandActions.add(createSwitchCommand(turnOn, isSingle, index));
            } else {
                // A null value produces a command carrying only the channel index and no on/off
                // state.
                commandActions.add(createSwitchCommandByIndex(index));
            }
        }

        return commandActions;
    }

    /**
     * isSingle picks SingleSwitchCommand or MultiSwitchCommand; either way the next transaction id
     * is drawn from the shared TransactionIdProvider and the channel index is set on the command.
     */
    public ProxyCommandAction createSwitchCommand(boolean turnOn, boolean isSingle, int index) {
        if (isSingle) {
            SingleSwitchCommand command = new SingleSwitchCommand(turnOn, TransactionIdProvider.getInstance().nextTransactionId());
            command.setIndex(index);

            return command;
        } else {
            MultiSwitchCommand command = new MultiSwitchCommand(turnOn, TransactionIdProvider.getInstance().nextTransactionId());
            command.setIndex(index);

            return command;
        }
    }

    /**
     * Index-only command, used for null dp values in parseDpItems and for the default lists below.
     */
    public ProxyCommandAction createSwitchCommandByIndex(int index) {
        DpItemImpl command = new DpItemImpl();
        command.setIndex(index);
        return command;
    }

    /**
     * 获取默认的使用的dp点
     */
    @Override
    public List<ProxyCommandAction> getCommonDpItems() {
        // Both default lists hold a single index-0 command, the first switch channel.
        List<ProxyCommandAction> commandActions = new ArrayList<>();
        commandActions.add(createSwitchCommandByIndex(0));
        return commandActions;
    }

    /**
     * sig mesh 设备使用的默认的dp点
     */
    @Override
    public List<ProxyCommandAction> getDefaultDpItems() {
        List<ProxyCommandAction> commandActions = new ArrayList<>();
        commandActions.add(createSwitchCommandByIndex(0));
        return commandActions;
    }

    /**
     * 根据值返回dp点
     */
    @Override
    public String getValueText(String address, MeshMessage deviceInfo) {
        Map<String, Object> dps = new HashMap<>();
        String nodeId = "";

        if (deviceInfo instanceof GenericOnOffStatus) {
            GenericOnOffStatus genericOnOffStatus = (GenericOnOffStatus) deviceInfo;
            // 源地址低3位为开关序号，其余为节点地址
            int address1 = genericOnOffStatus.getSrcAddress() & 0xFFF8;
            // Worked example: source address 0x0013 gives node address 0x0010 and index 3,
            // formatted as nodeId "0010", which findDpCode maps to switch_4 when the device's
            // schema contains it.
            int index = genericOnOffStatus.getSrcAddress() - address1;
            nodeId = String.format("%04x", address1);
            DeviceBean localBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(address, nodeId);
            String dpCode = findDpCode(SWITCH_TYPE, localBean, index);
            // The target state is preferred when present, so a transitioning switch reports the
            // state it is heading to rather than its present one.
            if (genericOnOffStatus.getTargetState() != null) {
                dps.put(dpCode, genericOnOffStatus.getTargetState());
            } else {
                dps.put(dpCode, genericOnOffStatus.getPresentState());
            }
        }

        // Any message other than GenericOnOffStatus leaves dps empty and yields an empty string
        // without touching cached state.
        if (dps.size() == 0) {
            return "";
        }

        String dpsStr = JSONObject.toJSONString(dps);
        String updateDps = updateSubDeviceDps(dpsStr, address, nodeId);

        return updateDps;
    }


    /**
     * Converts code keys to dp ids using the sub-device's schema when that device is known,
     * otherwise leaves them as codes, then merges the result into the cached response bean's dps;
     * the returned string is the same JSON that was merged.
     */
    public String updateSubDeviceDps(String dps, String address, String nodeId) {
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDevRespBean(address, nodeId);
        DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(address, nodeId);

        if (deviceBean != null) {
            dps = DpSchemaConverter.convertCodesToIds(deviceBean.getSchemaMap(), dps);
        }

        if (deviceRespBean != null) {
            Map<String, Object> parsedMaps = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() { });
            deviceRespBean.getDps().putAll(parsedMaps);
        }

        return dps;
    }

    /**
     * 创建命令
     */
    public ProxyCommandAction createCommand(List<DpCommandBean> dpList, boolean isDefault) {
        // isDefault selects between DataPointCommand and DataPointAltCommand; both are built from
        // the same list.
        if (isDefault) {
            return new DataPointCommand(dpList);
        } else {
            return new DataPointAltCommand(dpList);
        }
    }

    /**
     * 构建命令
     */
    public DpCommandBean buildDpCommand(String dpId, Object value, SchemaBean schemaBean) {
        DpCommandBean dpCommandBean = new DpCommandBean();
        dpCommandBean.setDpId(dpId);
        dpCommandBean.setDpValue(value);
        // For OBJ-typed schemas the dp type comes from schemaType; every other schema uses its own
        // type directly.
        if (schemaBean.getType().equals(DataTypeEnum.OBJ.getType())) {
            dpCommandBean.setDpType(schemaBean.getSchemaType());
            if (TextUtils.equals(schemaBean.getSchemaType(), "enum")) {
                JSONObject jsonObject = JSON.parseObject(schemaBean.getProperty());
                JSONArray rangArray = jsonObject.getJSONArray("range");
                // An enum value is sent as its position in the property's range array, e.g. range
                // ["low","mid","high"] with value "mid" sends 1; a value not in the range leaves
                // -1.
                int index = -1;
                for (int i = 0; i < rangArray.size(); i++) {
                    // The (String) cast means enum values must be strings; any other non-null type
                    // throws ClassCastException.
                    if (TextUtils.equals(rangArray.getString(i), (String) value)) {
                        index = i;
                        break;
                    }
                }
                dpCommandBean.setDpValue(index);
            } else if (TextUtils.equals(schemaBean.getSchemaType(), "bitmap")) {
                L.e(TAG, "bitmap not support publish");
                // Bitmap data points yield null instead of a command.
                return null;
            }
        } else {
            dpCommandBean.setDpType(schemaBean.getType());
        }

        return dpCommandBean;
    }

    /**
     * code 构建的命令
     */
    public ProxyCommandAction buildCommandForCode(String code, Object dpData, Map<String, SchemaBean> schemaBeanMap, boolean isDefault) {
        String dpId = "";
        SchemaBean schemaBean = null;

        // 获取数据类型
        for (Map.Entry<String, SchemaBean> stringSchemaBeanEntry : schemaBeanMap.entrySet()) {
            // The first schema entry whose code matches wins, and its map key is taken as the dp
            // id.
            if (!TextUtils.equals(stringSchemaBeanEntry.getValue().getCode(), code)) {
                continue;
            }

            dpId = stringSchemaBeanEntry.getKey();
            schemaBean = stringSchemaBeanEntry.getValue();
            break;
        }

        // A code not found in the schema map returns null rather than a command.
        if (TextUtils.isEmpty(dpId) || schemaBean == null) {
            return null;
        }

        // Null data turns the call into a value-list command for that one dp id instead of a set
        // command.
        if (dpData == null) {
            List<String> codes = new ArrayList<>();
            codes.add(dpId);
            return createCommandFromCodes(codes);
        }

        DpCommandBean dpCommandBean = buildDpCommand(dpId, dpData, schemaBean);
        List<DpCommandBean> dpCommandBeanList = new ArrayList<>();
        dpCommandBeanList.add(dpCommandBean);

        // 构建命令
        return createCommand(dpCommandBeanList, isDefault);
    }

    /**
     * 构建命令，用于只获得状态命令
     */
    public ProxyCommandAction createCommandFromCodes(List<String> codeList) {
        return new ValueListCommand(codeList);
    }

    /**
     * Unlike buildCommandForCode, this loop does not stop at a match, so if several entries share
     * the code the last one iterated is returned; null when none match.
     */
    public SchemaBean findSchemaByCode(String code, Map<String, SchemaBean> schemaBeanMap) {
        SchemaBean schemaBean = null;
        for (Map.Entry<String, SchemaBean> entry : schemaBeanMap.entrySet()) {
            if (TextUtils.equals(code, entry.getValue().getCode())) {
                schemaBean = entry.getValue();
            }
        }

        return schemaBean;
    }
}
