/*
 * Provides synchronous lookups keyed by device id. It returns the device, product and response
 * beans, one dp value by dp id as an untyped Object, the whole dp map, and the schema map.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ProductBean;
import java.util.Map;

public interface ILightingDeviceManager {
    DeviceBean getDeviceBean(String devId);
    ProductBean getProductBean(String devId);
    Object getDp(String devId, String dpId);
    Map<String, Object> getDps(String devId);
    Map<String, SchemaBean> getSchema(String devId);
    DeviceRespBean getDevRespBean(String devId);
}
