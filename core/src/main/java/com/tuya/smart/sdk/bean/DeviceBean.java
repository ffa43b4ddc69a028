package com.tuya.smart.sdk.bean;

import com.tuya.sdk.device.bean.cache.DeviceCacheBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;

import java.util.Map;

/**
 * A device of the home: its fields are read at creation, everything else is read through the
 * device cache on each call (DeviceCacheBean), so a bean handed out earlier still shows the state
 * that the cloud, MQTT or LAN report later.
 */
public class DeviceBean extends DeviceCacheBean {
    public String devId;
    public String name;
    public String localKey;
    public String productId;
    public String uuid;

    /**
     * name, localKey, productId and uuid are copied from the cache once, here. Later cache changes
     * do not reach these fields, unlike the getters below.
     */
    public DeviceBean(String devId) {
        super(devId);
        this.devId = devId;
        this.name = super.getName();
        this.localKey = super.getLocalKey();
        this.productId = super.getProductId();
        this.uuid = super.getUuid();
    }

    /**
     * A bean that only carries what its fields are given (fastjson, or a caller that names a
     * device by its id).
     */
    public DeviceBean() {
        // devId stays null, so the bean only carries what is later written into its fields.
        this(null);
    }

    @Override
    public String getDevId() {
        return devId;
    }

    /**
     * Null when no cache entry backs this bean. Every getter below then returns 0 or null, and
     * every setter leaves the cache untouched.
     */
    private DeviceRespBean resp() {
        return deviceCacheObj == null ? null : deviceCacheObj.content;
    }

    public void setUuid(String uuid) {
        // Sets both the field and the cached response, so that getUuid and the cache agree.
        this.uuid = uuid;
        DeviceRespBean resp = resp();
        if (resp != null) {
            resp.uuid = uuid;
        }
    }

    public void setMac(String mac) {
        DeviceRespBean resp = resp();
        if (resp != null) {
            resp.setMac(mac);
        }
    }

    public void setPower(String power) {
        DeviceRespBean resp = resp();
        if (resp != null) {
            resp.setPower(power);
        }
    }

    public ProductBean getProductBean() {
        return getProductBeanFromCacheObj();
    }

    public long getAreaId() {
        DeviceRespBean resp = resp();
        return resp == null ? 0L : resp.areaId;
    }

    public Map<String, Object> getMeta() {
        DeviceRespBean resp = resp();
        return resp == null ? null : resp.meta;
    }

    public String getParentCategory() {
        DeviceRespBean resp = resp();
        return resp == null ? null : resp.parentCategory;
    }

    public int getWifiEnableState() {
        DeviceRespBean resp = resp();
        return resp == null ? 0 : resp.wifiEnableState;
    }

    public int getZigBeeBleSubEnableStatus() {
        DeviceRespBean resp = resp();
        return resp == null ? 0 : resp.zigBeeBleSubEnableStatus;
    }

    public void setMasterGroupJoinStatus(int masterGroupJoinStatus) {
        DeviceRespBean resp = resp();
        if (resp != null) {
            resp.masterGroupJoinStatus = masterGroupJoinStatus;
        }
    }

    public boolean isBeacon() {
        ProductBean productBean = getProductBean();
        // Tests bit 16 of the product's capability. For example, capability 0x10000 (1 << 16)
        // gives true, and a missing product gives false.
        return productBean != null && (productBean.getCapability() & (1 << ProductBean.BEACON)) != 0;
    }
}
