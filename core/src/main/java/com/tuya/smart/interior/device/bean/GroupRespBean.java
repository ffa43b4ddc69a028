/*
 * Keeps one group record as public fields. Every accessor is a getter except setResptime, and
 * homeId, groupKey and devIds have no accessor at all. With no constructor, every map and list
 * starts null, unlike DeviceRespBean, whose constructor creates its dps map.
 */
package com.tuya.smart.interior.device.bean;

import java.util.List;
import java.util.Map;

/**
 * A group as the cloud answers it for a home; the device cache holds it by group id.
 */
public class GroupRespBean {
    public long id;
    public long homeId;
    public String name;
    public String productId;
    public String iconUrl;
    public String localKey;
    public String pv;
    public String meshId;
    public String localId;
    public String groupKey;
    public String category;
    public long resptime;
    public int type;
    public int deviceNum;
    public int displayOrder;
    public int homeDisplayOrder;
    public long time;
    /**
     * share and standard default to false, and type, deviceNum and both display orders default to
     * 0 when not set.
     */
    public boolean share;
    public boolean standard;
    public Map<String, Object> dps;
    /**
     * dps and dpCodes are two separate maps, and nothing in this class keeps them in step, so
     * updating one leaves the other unchanged.
     */
    public Map<String, Object> dpCodes;
    public Map<String, String> dpName;
    /**
     * Has no getter; read the public list directly and check it for null before iterating.
     */
    public List<String> devIds;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLocalKey() {
        return localKey;
    }

    public String getPv() {
        return pv;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getLocalId() {
        return localId;
    }

    public String getCategory() {
        return category;
    }

    public void setResptime(long resptime) {
        this.resptime = resptime;
    }

    public int getType() {
        return type;
    }

    public int getDeviceNum() {
        return deviceNum;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public int getHomeDisplayOrder() {
        return homeDisplayOrder;
    }

    public long getTime() {
        return time;
    }

    public boolean isShare() {
        return share;
    }

    public boolean isStandard() {
        return standard;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public Map<String, Object> getDpCodes() {
        return dpCodes;
    }

    public Map<String, String> getDpName() {
        return dpName;
    }
}
