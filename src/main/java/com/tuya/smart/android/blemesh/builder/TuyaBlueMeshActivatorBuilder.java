/*
 * A fluent builder for the inputs of a classic mesh activation. Each setter stores its value
 * without checks and returns this, so calls can be chained. The getters hand back exactly what was
 * stored, and nothing here checks that the builder is complete.
 */
package com.tuya.smart.android.blemesh.builder;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.List;

/**
 * What a classic mesh activation needs: the found devices, the name and password they have now
 * (the origin mesh), the mesh they join, a time limit in seconds and the listener.
 */
public class TuyaBlueMeshActivatorBuilder {

    /**
     * This holds the caller's own list, not a copy, so later changes the caller makes to that list
     * show through getSearchDeviceBeans.
     */
    private List<SearchDeviceBean> searchDeviceBeans;
    private String meshOriginName;
    private String meshOriginPassword;
    private BlueMeshBean blueMeshBean;
    /**
     * The limit stays 100 unless setTimeOut is called.
     */
    private int timeOut = 100;
    private ITuyaBlueMeshActivatorListener listener;

    public List<SearchDeviceBean> getSearchDeviceBeans() {
        return searchDeviceBeans;
    }

    public TuyaBlueMeshActivatorBuilder setSearchDeviceBeans(List<SearchDeviceBean> searchDeviceBeans) {
        this.searchDeviceBeans = searchDeviceBeans;
        return this;
    }

    public String getMeshOriginName() {
        return meshOriginName;
    }

    public TuyaBlueMeshActivatorBuilder setMeshOriginName(String meshOriginName) {
        this.meshOriginName = meshOriginName;
        return this;
    }

    public String getMeshOriginPassword() {
        return meshOriginPassword;
    }

    public TuyaBlueMeshActivatorBuilder setMeshOriginPassword(String meshOriginPassword) {
        this.meshOriginPassword = meshOriginPassword;
        return this;
    }

    public BlueMeshBean getBlueMeshBean() {
        return blueMeshBean;
    }

    public TuyaBlueMeshActivatorBuilder setBlueMeshBean(BlueMeshBean blueMeshBean) {
        this.blueMeshBean = blueMeshBean;
        return this;
    }

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Takes any int as given, including zero or a negative value, and replaces the default of 100.
     */
    public TuyaBlueMeshActivatorBuilder setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public ITuyaBlueMeshActivatorListener getTuyaBlueMeshActivatorListener() {
        return listener;
    }

    public TuyaBlueMeshActivatorBuilder setTuyaBlueMeshActivatorListener(ITuyaBlueMeshActivatorListener listener) {
        this.listener = listener;
        return this;
    }
}
