/*
 * Bridges area data held in AreaCache and device data-point maps. It copies area trees into
 * SimpleAreaBean, merges and reads an area's dps JSON string, copies per-category device counts
 * onto cached areas, and rewrites lighting data-point codes and values to fit a product's own
 * schema. The area methods look areas up by id in AreaCache and change the cached AreaBean in
 * place, so every reader of the cache sees the update. The dps string is parsed with fastjson into
 * an insertion-ordered map on each read and merge. Code conversion relies on the default ranges
 * from DpsSchemaHelper and on the switch code list in DpTransferTable.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.home.sdk.bean.AreaDeviceSummaryBean;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.utils.SchemaMapper;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.DpTransferBean;
import com.tuya.smart.lighting.sdk.enums.DpFuncName;
import com.tuya.smart.lighting.sdk.util.StandardCategoryHelper;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dps访问器
 */
public final class DpsMapper {


    public static SimpleAreaBean convertAreaBean(AreaBean areaBean) {
        SimpleAreaBean simpleAreaBean = new SimpleAreaBean();
        simpleAreaBean.setAreaId(areaBean.getAreaId());
        simpleAreaBean.setParentAreaId(areaBean.getParentAreaId());
        simpleAreaBean.setLevel(areaBean.getLevel());
        simpleAreaBean.setName(areaBean.getName());
        simpleAreaBean.setType(areaBean.getType());
        // Child areas are converted depth first through this same method, so the result mirrors
        // the whole subtree; a null or empty child list yields an empty list rather than null.
        ArrayList<SimpleAreaBean> areas = new ArrayList<>();
        if (areaBean.getAreas() != null && areaBean.getAreas().size() > 0) {
            for (AreaBean bean : areaBean.getAreas()) {
                areas.add(convertAreaBean(bean));
            }
        }
        simpleAreaBean.setAreas(areas);
        return simpleAreaBean;
    }


    public static void updateAreaDps(long areaId, String dpJsonString) {
        AreaBean areaBean = AreaCache.getInstance().get(areaId);
        if (areaBean == null) {
            L.e("updateDps", "areabean = null");
            return;
        }
        // Merging happens only when the cached string is non-empty and differs from the new one.
        // New keys overwrite old ones, while keys missing from the update keep their old values,
        // e.g. {a:1,b:2} plus {b:3} gives {a:1,b:3}. When the cached string is empty, this method
        // does not store the new string.
        if (!TextUtils.isEmpty(areaBean.getDps()) && !areaBean.getDps().equals(dpJsonString)) {
            HashMap<String, Object> oldDpMap = JSONObject.parseObject(areaBean.getDps(), new TypeReference<LinkedHashMap<String, Object>>() {
            });
            HashMap<String, Object> newDpMap = JSONObject.parseObject(dpJsonString, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            oldDpMap.putAll(newDpMap);
            areaBean.setDps(JSONObject.toJSONString(oldDpMap));
        }

    }

    public static String getAreaDpValue(DpFuncName dpFuncName, long areaId) {
        AreaBean areaBean = AreaCache.getInstance().get(areaId);
        // A missing area, an empty dps string and an absent data point all give the empty string,
        // so callers can't tell these cases apart from the return value.
        if (areaBean == null || TextUtils.isEmpty(areaBean.getDps())) {
            L.e("parseDps", "areabean = null");
            return "";
        }
        HashMap<String, Object> dpMap = JSONObject.parseObject(areaBean.getDps(), new TypeReference<LinkedHashMap<String, Object>>() {
        });
        String value = "";
        if (dpMap.containsKey(dpFuncName.getDpName())) {
            // String.valueOf turns a JSON number or boolean into its text, e.g. true becomes
            // "true", and a key stored with a null value becomes "null".
            value = String.valueOf(dpMap.get(dpFuncName.getDpName()));
            L.d("parseDps", "updateAreaBeanDps " + value);
        }
        return value;
    }


    @Deprecated
    public static void updateAreaCounts(List<AreaDeviceSummaryBean> areaDeviceSummaryBeanList) {
        for (AreaDeviceSummaryBean summary : areaDeviceSummaryBeanList) {
            AreaBean targetAreaBean = AreaCache.getInstance().get(summary.getAreaId());
            if (targetAreaBean == null) {
                continue;
            }
            // The category list is stored as given, even when null, but counts below change only
            // for categories that are present, so a count keeps its old value when the summary
            // omits its category.
            targetAreaBean.setCategoryInfos(summary.getCategoryInfos());

            if (summary.getCategoryInfos() != null) {
                for (AreaDeviceSummaryBean.CategoryInfo info : summary.getCategoryInfos()) {
                    // The lighting category supplies the lighting device count, while the all
                    // category supplies both the total and the offline count.
                    if (TextUtils.equals(info.getCategory(), StandardCategoryHelper.Category.LIGHTING.getType())) {
                        targetAreaBean.setLightingClientCount(info.getTotalCount());
                    }
                    if (TextUtils.equals(info.getCategory(), StandardCategoryHelper.Category.ALL.getType())) {
                        targetAreaBean.setClientCount(info.getTotalCount());
                    }
                    if (TextUtils.equals(info.getCategory(), StandardCategoryHelper.Category.ALL.getType())) {
                        targetAreaBean.setErrorClientCount(info.getOfflineCount());
                    }
                }
            }
        }
    }

    public static boolean isLightingDpCode(String dpCode) {
        // Matches by substring, so suffixed codes such as bright_value_v2 also count as lighting
        // codes.
        return dpCode.contains("bright_value") || dpCode.contains("temp_value") || dpCode.contains("led_switch") || dpCode.contains("switch_led") || dpCode.contains("switch_all");
    }

    /**
     * 获取v2.0协议真实的dpCode
     */
    public static String getBaseDpCode(String dpCode) {
        // For example bright_value_v2 gives bright_value, and codes without _v2 give null. Only
        // the text after the last underscore is dropped, so a_v2_x would give a_v2.
        if (!dpCode.contains("_v2")) {
            return null;
        }
        return dpCode.substring(0, dpCode.lastIndexOf("_"));
    }

    public static HashMap<String, Object> convertDpCodes(ProductBean productBean, HashMap<String, Object> dataMap) {
        // Without a schema the map is returned unchanged.
        if (productBean.getSchemaInfo() == null) {
            L.e("getDpCode", "getSchemaInfo = null");
            return dataMap;
        }

        Map<String, SchemaBean> dpCodeSchemaMap = productBean.getSchemaInfo().getDpCodeSchemaMap();
        // 遍历副本，循环中会修改dataMap
        for (Map.Entry<String, Object> dpEntry : new HashMap<>(dataMap).entrySet()) {
            String dpCode = dpEntry.getKey();

            // 不是支持的灯控dp直接过滤
            if (!isLightingDpCode(dpCode)) {
                continue;
            }
            // Each lighting code is checked against every schema entry of the product, so one
            // input code can lead to several renames or rescales.
            for (Map.Entry<String, SchemaBean> schemaBeanEntry : dpCodeSchemaMap.entrySet()) {
                SchemaBean schemaBean = schemaBeanEntry.getValue();
                String schemaBeanCode = schemaBean.getCode();

                // The transfer table is read on every inner pass; if it is missing, the method
                // returns at once with whatever conversions were already applied to dataMap.
                DpTransferBean dpTransferBean = (DpTransferBean) DpTransferTable.getInstance().get("dp_transfer_table");
                if (dpTransferBean == null) {
                    L.e("getDpCode", "dpTransferBean == null");
                    return dataMap;
                }

                // Any switch code is replaced by a product schema code that appears in the table's
                // switch_led list, keeping the value and removing the old key; e.g. with
                // led_switch in the list, switch_led:true becomes led_switch:true.
                if (dpCode.contains("switch") && dpTransferBean.getSwitch_led() != null && dpTransferBean.getSwitch_led().contains(schemaBeanCode)) {
                    dataMap.remove(dpCode);
                    dataMap.put(schemaBeanCode, dpEntry.getValue());
                    continue;
                }
                // Value codes are rescaled only when the product uses the very same code, so the
                // key stays and only its value changes.
                if (dpCode.equals(schemaBeanCode) && !dpCode.contains("switch")) {
                    ValueSchemaBean cacheBean;
                    // Codes containing bright_value use the default brightness range, and every
                    // other matching code uses the default temperature range; both run from 0 to
                    // 1000 in DpsSchemaHelper.
                    if (dpCode.contains("bright_value")) {
                        cacheBean = DpsSchemaHelper.getBrightSchema();
                    } else {
                        cacheBean = DpsSchemaHelper.getTemperatureSchema();
                    }
                    // Assumes an Integer value, and maps it by its offset from min over the range
                    // width. For example 500 over 0 to 1000 gives 0.5, and a product range 10 to
                    // 1000 gives 505.
                    Integer old = (Integer) dpEntry.getValue();
                    float oldPercent = (float) (old - cacheBean.min) / (cacheBean.max - cacheBean.min);

                    ValueSchemaBean valueSchemaBean = SchemaMapper.toValueSchema(schemaBean.getProperty());
                    Float value = valueSchemaBean.min + oldPercent * (valueSchemaBean.max - valueSchemaBean.min);

                    // The float result is truncated toward zero, so 505.9 is stored as 505.
                    dataMap.put(dpCode, value.intValue());
                }
            }

        }
        return dataMap;
    }


}
