/*
 * Builds lists of DP command items from a device schema for Sig Mesh devices by extending a base
 * parser. parseDpItems takes the base parser's list and appends items built from the merged schema
 * JSON, skipping the seven switch_N codes and any code for which no command can be built. getDpIds
 * works only on those switch codes and collects their schema ids. getDefaultDpItems appends items
 * for DP indices 1 to 6 to the base defaults, and getValueText falls back to an empty string.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sig mesh 用于解析Schema功能点的包装类。
 */
public class SigMeshSchemaParser extends BaseSigMeshParser {

    //多路开关功能点
    public static final String SWITCH_1_KEY = "switch_1";
    public static final String SWITCH_2_KEY = "switch_2";
    public static final String SWITCH_3_KEY = "switch_3";
    public static final String SWITCH_4_KEY = "switch_4";
    public static final String SWITCH_5_KEY = "switch_5";
    public static final String SWITCH_6_KEY = "switch_6";
    public static final String SWITCH_7_KEY = "switch_7";

    public static final String TAG5 = "TuyaSigMeshParser";

    /**
     * The schema map and JSON are merged into one JSON string first; each top-level key is treated
     * as a DP code.
     */
    private List<ProxyCommandAction> buildDpItems(String schemaJson, Map<String, SchemaBean> dps, boolean canTest) {
        String jsonStr = SchemaJsonUtils.buildSchemaJson(dps, schemaJson);
        List<ProxyCommandAction> dpItems = new ArrayList<>();
        // Parsing into a LinkedHashMap keeps the key order of the JSON, so the items come back in
        // the same order as the codes.
        LinkedHashMap<String, Object> allMap = JSONObject.parseObject(jsonStr, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        for (Map.Entry<String, Object> entry : allMap.entrySet()) {
            String code = entry.getKey();
            // The switch_1 to switch_7 codes never become items here; getDpIds is the method in
            // this class that looks them up.
            if (TextUtils.equals(code, SWITCH_1_KEY)
                    || TextUtils.equals(code, SWITCH_2_KEY)
                    || TextUtils.equals(code, SWITCH_3_KEY)
                    || TextUtils.equals(code, SWITCH_4_KEY)
                    || TextUtils.equals(code, SWITCH_5_KEY)
                    || TextUtils.equals(code, SWITCH_6_KEY)
                    || TextUtils.equals(code, SWITCH_7_KEY)
            ) {
                continue;
            }

            Object value = entry.getValue();
            // When no command can be built for a code, it returns null and the code is logged and
            // skipped, so the result may be shorter than the number of JSON keys.
            ProxyCommandAction dpItem = buildCommandForCode(code, value, dps, canTest);
            if (dpItem == null) {
                L.e(TAG5, code + "  schemaBean is null skip");
                continue;
            }
            dpItems.add(dpItem);
        }
        return dpItems;
    }
    @Override
    public List<ProxyCommandAction> parseDpItems(String schemaJson, Map<String, SchemaBean> dps, boolean canTest) {
        // The base items come first and the built ones after them. The list returned by super is
        // added to directly, so it must be mutable.
        List<ProxyCommandAction> dpItems = super.parseDpItems(schemaJson, dps, canTest);
        List<ProxyCommandAction> builtDpItems = buildDpItems(schemaJson, dps, canTest);
        dpItems.addAll(builtDpItems);
        return dpItems;
    }

    @Override
    public String getValueText(String code, MeshMessage sigMeshDeviceInfo) {
        // If the base text is null or empty, the method returns "", so callers never receive null
        // from here.
        String v = super.getValueText(code, sigMeshDeviceInfo);
        if (!TextUtils.isEmpty(v)) {
            return v;
        }

        return "";
    }

    @Override
    public List<ProxyCommandAction> getDefaultDpItems() {
        // Indices 1 to 6 are appended after the base defaults, in that order, to the list from
        // super, which must be mutable.
        List<ProxyCommandAction> defaultActions = super.getDefaultDpItems();
        defaultActions.add(createDpItem(1));
        defaultActions.add(createDpItem(2));
        defaultActions.add(createDpItem(3));
        defaultActions.add(createDpItem(4));
        defaultActions.add(createDpItem(5));
        defaultActions.add(createDpItem(6));
        return defaultActions;
    }

    @Override
    public List<Integer> getDpIds(Map<String, SchemaBean> dps) {
        List<Integer> dpIds = new ArrayList<>();
        // Each lookup may return null when the schema map has no entry for that code.
        SchemaBean switch1 = findSchemaByCode(SWITCH_1_KEY, dps);
        SchemaBean switch2 = findSchemaByCode(SWITCH_2_KEY, dps);
        SchemaBean switch3 = findSchemaByCode(SWITCH_3_KEY, dps);
        SchemaBean switch4 = findSchemaByCode(SWITCH_4_KEY, dps);
        SchemaBean switch5 = findSchemaByCode(SWITCH_5_KEY, dps);
        SchemaBean switch6 = findSchemaByCode(SWITCH_6_KEY, dps);
        SchemaBean switch7 = findSchemaByCode(SWITCH_7_KEY, dps);

        // Ids are added in switch_1 to switch_7 order no matter what order the map is in, and
        // absent switches are left out. With only switch_2 and switch_5 present, the result holds
        // two ids, switch_2's first.
        if (switch1 != null) {
            dpIds.add(switch1.getId());
        }

        if (switch2 != null) {
            dpIds.add(switch2.getId());
        }

        if (switch3 != null) {
            dpIds.add(switch3.getId());
        }

        if (switch4 != null) {
            dpIds.add(switch4.getId());
        }

        if (switch5 != null) {
            dpIds.add(switch5.getId());
        }

        if (switch6 != null) {
            dpIds.add(switch6.getId());
        }

        if (switch7 != null) {
            dpIds.add(switch7.getId());
        }

        return dpIds;
    }

    /**
     * Only the DP index is set; every other field keeps its default value in DpItemImpl.
     */
    public ProxyCommandAction createDpItem(int dpIndex) {
        DpItem dpItem = new DpItemImpl();
        dpItem.setDpIndex(dpIndex);
        return dpItem;
    }
}
