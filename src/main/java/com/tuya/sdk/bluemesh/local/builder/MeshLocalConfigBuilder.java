/*
 * Holds the settings for a local mesh activation in a mutable object. Each setter returns the same
 * instance, so calls can be chained in any order. No value is checked or required here: every
 * field stays null until set, and the timeout stays 100. Code that reads these getters must
 * therefore handle missing values itself.
 */
package com.tuya.sdk.bluemesh.local.builder;

import com.tuya.sdk.bluemesh.local.activator.IBlueMeshLocalActivatorListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class MeshLocalConfigBuilder {

    /**
     * The origin and target name/password pairs are stored side by side, and nothing here relates
     * one pair to the other.
     */
    private String originMeshName;
    private String originMeshPassword;
    private String targetMeshName;
    private String targetMeshPassword;

    public String getWifiSsid() {
        return wifiSsid;
    }

    /**
     * Passing null clears a previously set value, because the setter assigns without any check;
     * the same holds for every setter here.
     */
    public MeshLocalConfigBuilder setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
        return this;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public MeshLocalConfigBuilder setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
        return this;
    }

    private String wifiSsid;
    private String wifiPassword;

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show
     * through getSearchDeviceBeans.
     */
    private List<SearchDeviceBean> mSearchDeviceBeans;

    /**
     * Only one listener is held, so setting another replaces the previous one.
     */
    private IBlueMeshLocalActivatorListener listener;

    public String getOriginMeshName() {
        return originMeshName;
    }

    public MeshLocalConfigBuilder setOriginMeshName(String originMeshName) {
        this.originMeshName = originMeshName;
        return this;
    }

    public String getOriginMeshPassword() {
        return originMeshPassword;
    }

    public MeshLocalConfigBuilder setOriginMeshPassword(String originMeshPassword) {
        this.originMeshPassword = originMeshPassword;
        return this;
    }

    public String getTargetMeshName() {
        return targetMeshName;
    }

    public MeshLocalConfigBuilder setTargetMeshName(String targetMeshName) {
        this.targetMeshName = targetMeshName;
        return this;
    }

    public String getTargetMeshPassword() {
        return targetMeshPassword;
    }

    public MeshLocalConfigBuilder setTargetMeshPassword(String targetMeshPassword) {
        this.targetMeshPassword = targetMeshPassword;
        return this;
    }


    public List<SearchDeviceBean> getSearchDeviceBeans() {
        return mSearchDeviceBeans;
    }

    public MeshLocalConfigBuilder setSearchDeviceBeans(List<SearchDeviceBean> searchDeviceBeans) {
        this.mSearchDeviceBeans = searchDeviceBeans;
        return this;
    }

    public IBlueMeshLocalActivatorListener getListener() {
        return listener;
    }

    public MeshLocalConfigBuilder setListener(IBlueMeshLocalActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    //超时时间
    private int timeOut = 100;

    /**
     * Any int is accepted here, including zero or negative values, with no range check.
     */
    public MeshLocalConfigBuilder setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public int getTimeOut() {
        return timeOut;
    }

}
