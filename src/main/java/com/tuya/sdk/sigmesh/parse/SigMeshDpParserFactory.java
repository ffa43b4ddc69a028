/*
 * Hands out one shared dp parser and converts dp JSON between id keys and code keys using a
 * product's schema map, whose keys are dp ids and whose values carry the codes. The parser builds
 * commands by first turning a command's ids into codes, and turns vendor status reports back into
 * dps keyed by id for the device cache.
 */
package com.tuya.sdk.sigmesh.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.provisioner.VendorModelStatus;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SIG-mesh dp parser of a product and the conversions between dp ids and dp codes.
 */
public class SigMeshDpParserFactory {

    private static final TuyaSigMeshParser PARSER = new SchemaParser();

    /** The parser of a product category; every SIG-mesh category uses the schema parser. */
    public static TuyaSigMeshParser getParser(String category) {
        // The category is ignored; every caller gets the same instance.
        return PARSER;
    }

    /** The product type ("01" lights, "02" switches, "05" controllers) of a 4-character category. */
    public static String getProductType(String category) {
        return MeshUtil.getSigMeshProductType(category);
    }

    /** Dps keyed by dp id ({"1":true}) keyed by dp code instead ({"switch_led":true}). */
    public static String getDpCodeByDp(Map<String, SchemaBean> schemaMap, String dps) {
        return convert(schemaMap, dps, true);
    }

    /** Dps keyed by dp code keyed by dp id instead. */
    public static String getDpsByDpCodes(Map<String, SchemaBean> schemaMap, String dpCodes) {
        return convert(schemaMap, dpCodes, false);
    }

    private static String convert(Map<String, SchemaBean> schemaMap, String json, boolean toCode) {
        // With no schema the JSON comes back unchanged, so its keys stay dp ids.
        if (schemaMap == null) {
            return json;
        }
        LinkedHashMap<String, Object> in = JSONObject.parseObject(json, new TypeReference<LinkedHashMap<String, Object>>() {
        }, new Feature[0]);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Input order is kept; a key the schema does not know passes through as it is, and when
        // two input keys map to the same output key the later value wins. With schema "1" to
        // switch_led, {"1":true,"9":5} becomes {"switch_led":true,"9":5}.
        for (Map.Entry<String, Object> entry : in.entrySet()) {
            String key = entry.getKey();
            for (Map.Entry<String, SchemaBean> schema : schemaMap.entrySet()) {
                // Each key scans the schema only until its first match.
                if (toCode && schema.getKey().equals(key)) {
                    key = schema.getValue().getCode();
                    break;
                } else if (!toCode && key.equals(schema.getValue().getCode())) {
                    key = schema.getKey();
                    break;
                }
            }
            out.put(key, entry.getValue());
        }
        return JSONObject.toJSONString(out);
    }

    /**
     * Switch codes become Generic OnOff messages (the base class); every other dp in the schema
     * becomes a vendor message. Dps of a product with no schema (a group) go by id, typed by their
     * JSON value.
     */
    static class SchemaParser extends TuyaSigMeshParser {

        @Override
        public List<ProxyCommandAction> getCommandAciton(String command, Map<String, SchemaBean> schemaBeanMap, boolean isAck) {
            // The base class has already turned switch codes into Generic OnOff actions, so those
            // dps are skipped below and not sent a second time.
            List<ProxyCommandAction> actions = super.getCommandAciton(command, schemaBeanMap, isAck);
            LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(getDpCodeByDp(schemaBeanMap, command),
                    new TypeReference<LinkedHashMap<String, Object>>() {
                    }, new Feature[0]);
            List<DpCommandBean> untyped = new ArrayList<>();
            for (Map.Entry<String, Object> entry : dpMap.entrySet()) {
                if (SWITCH_CODE.equals(DP_CODE_MAP.get(entry.getKey()))) {
                    continue;
                }
                if (schemaBeanMap != null) {
                    // With a schema each dp gets its own vendor action; a dp for which the helper
                    // returns null is dropped.
                    ProxyCommandAction action = createVendorAction(entry.getKey(), entry.getValue(), schemaBeanMap, isAck);
                    if (action != null) {
                        actions.add(action);
                    }
                } else {
                    // Without a schema (a group) the remaining dps are typed by their values and
                    // sent together in one vendor action.
                    untyped.add(typedByValue(entry.getKey(), entry.getValue()));
                }
            }
            if (!untyped.isEmpty()) {
                actions.add(createVendorAction(untyped, isAck));
            }
            return actions;
        }

        private DpCommandBean typedByValue(String dpId, Object value) {
            DpCommandBean bean = new DpCommandBean();
            bean.setDpId(dpId);
            bean.setDpValue(value);
            // A Boolean becomes "bool", any Number becomes "value", and everything else, a String
            // included, becomes "string"; {"3":50} is typed "value".
            bean.setDpType(value instanceof Boolean ? "bool" : value instanceof Number ? "value" : "string");
            return bean;
        }

        /** A node's vendor dp report becomes its dps by id (an enum's index its range's value). */
        @Override
        public String receiveDataUpdate(String meshId, MeshMessage meshMessage) {
            if (!(meshMessage instanceof VendorModelStatus)) {
                return super.receiveDataUpdate(meshId, meshMessage);
            }
            // The element address is cut down to its node: clearing the low three bits turns
            // source 0x000B into node "0008".
            String nodeId = String.format("%04x", meshMessage.getSrcAddress() & 0xfff8);
            ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
            DeviceBean device = plugin == null ? null : plugin.getDataInstance().getSubDeviceBeanByNodeId(meshId, nodeId);
            Map<String, SchemaBean> schema = device == null ? null : device.getSchemaMap();
            LinkedHashMap<String, Object> dps = new LinkedHashMap<>();
            for (DpCommandBean dp : ((VendorModelStatus) meshMessage).dpList) {
                SchemaBean dpSchema = schema == null ? null : schema.get(dp.getDpId());
                Object value = dp.getDpValue();
                if ("enum".equals(dp.getDpType()) && dpSchema != null) {
                    // An enum dp arrives as an index into its schema range: with range
                    // ["white","colour"], a value of 1 reports "colour". The value must be an
                    // Integer for the cast to work.
                    value = JSON.parseObject(dpSchema.getProperty()).getJSONArray("range").get((Integer) value);
                }
                dps.put(dp.getDpId(), value);
            }
            // An empty report or a missing device plugin gives "", which callers treat as nothing
            // to report.
            return dps.isEmpty() || plugin == null ? "" : updateCache(JSONObject.toJSONString(dps), meshId, nodeId);
        }

        @Override
        public List<Integer> getQueryAllStatusDps(Map<String, SchemaBean> schema) {
            List<Integer> dps = new ArrayList<>();
            // Expects a non-null schema; only dps whose code maps to the switch code are listed,
            // and each of their ids must parse as a decimal integer.
            for (Map.Entry<String, SchemaBean> entry : schema.entrySet()) {
                if (SWITCH_CODE.equals(DP_CODE_MAP.get(entry.getValue().getCode()))) {
                    dps.add(Integer.parseInt(entry.getKey()));
                }
            }
            return dps;
        }
    }
}
