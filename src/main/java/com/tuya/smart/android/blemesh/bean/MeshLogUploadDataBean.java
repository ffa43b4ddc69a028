package com.tuya.smart.android.blemesh.bean;

import java.util.Map;

/**
 * One entry of the mesh analytics log: its type, the device, a description and the dps.
 */
public class MeshLogUploadDataBean {

    /**
     * Plain accessors; nothing checks type or devId.
     */
    private int type;
    private String devId;
    private String des;
    /**
     * The map is kept as given, so later changes to it show here.
     */
    private Map<String, Object> dps;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }
}
