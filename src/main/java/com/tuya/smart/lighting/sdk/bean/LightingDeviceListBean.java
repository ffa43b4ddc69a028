/*
 * Carries a device list together with two string-keyed maps of product data, the base ProductBean
 * and the lighting ProductExtBean. Nothing in the class links the keys to the devices, so a lookup
 * for a device's product can miss and give null.
 */
package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.ProductBean;
import java.util.List;
import java.util.Map;

public class LightingDeviceListBean {
    public List<DeviceRespBean> devices;
    /**
     * Null until set; a key can exist in one map and not the other.
     */
    public Map<String, ProductBean> productBaseInfo;
    public Map<String, ProductExtBean> productExtInfo;

    public List<DeviceRespBean> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceRespBean> devices) {
        this.devices = devices;
    }

    public Map<String, ProductBean> getProductBaseInfo() {
        return productBaseInfo;
    }

    public void setProductBaseInfo(Map<String, ProductBean> productBaseInfo) {
        this.productBaseInfo = productBaseInfo;
    }

    public Map<String, ProductExtBean> getProductExtInfo() {
        return productExtInfo;
    }

    public void setProductExtInfo(Map<String, ProductExtBean> productExtInfo) {
        this.productExtInfo = productExtInfo;
    }
}
