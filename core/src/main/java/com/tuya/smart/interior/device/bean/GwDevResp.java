package com.tuya.smart.interior.device.bean;

/**
 * A device that the cloud reports as activated with a config token.
 */
public class GwDevResp {
    public String id;
    public String gwId;
    public String meshId;
    /**
     * A boxed Boolean that stays null unless set, so check it before unboxing.
     */
    public Boolean isOnline;

    public String getId() {
        return id;
    }

    public String getGwId() {
        return gwId;
    }

    public String getMeshId() {
        return meshId;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }
}
