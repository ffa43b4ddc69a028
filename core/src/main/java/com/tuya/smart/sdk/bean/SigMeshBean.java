package com.tuya.smart.sdk.bean;

/**
 * A SIG mesh of the home: a mesh with its network and application keys.
 */
public class SigMeshBean extends BlueMeshBean {
    /**
     * meshkey has no setter, unlike appkey and netWorkkey.
     */
    public String meshkey;
    public String appkey;
    public String netWorkkey;

    public String getMeshkey() {
        return meshkey;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getNetWorkkey() {
        return netWorkkey;
    }

    public void setNetWorkkey(String netWorkkey) {
        this.netWorkkey = netWorkkey;
    }

    /**
     * Same value as getMeshkey: both spellings read meshkey.
     */
    public String getMeshKey() {
        return meshkey;
    }
}
