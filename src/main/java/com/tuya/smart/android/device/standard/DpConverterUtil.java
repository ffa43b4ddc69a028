package com.tuya.smart.android.device.standard;

import com.tuya.sdk.bluetooth.DpCodeConverter;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.Map;

/**
 * Turns dps keyed by dp code into the dp-id JSON that a product's devices take.
 */
public final class DpConverterUtil {
    private DpConverterUtil() {
    }

    /**
     * Gives the dps as {"id":value} JSON after the schema of product pid, or null when the product
     * or its schema is not cached.
     */
    public static String convertCodes2IdsByPid(String pid, Map<String, Object> dps) {
        // The device plugin may be absent. Then no product is found and null comes back.
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        ProductBean productBean = devicePlugin == null ? null : devicePlugin.getTuyaProductCacheManger().getProductBean(pid);
        // A null dps map also gives null, not an empty JSON object.
        if (productBean == null || productBean.getSchemaInfo() == null || dps == null) {
            return null;
        }
        return DpCodeConverter.convertCodeToIdJson(dps, productBean.getSchemaInfo().getDpCodeSchemaMap());
    }
}
