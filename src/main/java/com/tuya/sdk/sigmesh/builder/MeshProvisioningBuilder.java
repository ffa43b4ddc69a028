/*
 * Mutable settings holder for mesh provisioning: devices found by a search, a listener for
 * activation callbacks, a timeout, a network key and app keys. Each setter returns the same
 * instance so calls can be chained, and the getters hand the values back unchanged.
 */
package com.tuya.sdk.sigmesh.builder;

import com.tuya.sdk.bluemesh.local.activator.IBlueMeshLocalActivatorListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class MeshProvisioningBuilder {

    private List<SearchDeviceBean> mSearchDeviceBeans;
    private IBlueMeshLocalActivatorListener listener;
    /**
     * Defaults to 100 when setTimeOut is never called.
     */
    private int timeOut=100;
    private String mNetworkKey;
    private String[] mAppKeys;

    public MeshProvisioningBuilder() {
    }

    public List<SearchDeviceBean> getSearchDeviceBeans() {
        return mSearchDeviceBeans;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getSearchDeviceBeans.
     */
    public MeshProvisioningBuilder setSearchDeviceBeans(List<SearchDeviceBean> mSearchDeviceBeans) {
        this.mSearchDeviceBeans = mSearchDeviceBeans;
        return this;
    }

    public IBlueMeshLocalActivatorListener getListener() {
        return listener;
    }

    public MeshProvisioningBuilder setListener(IBlueMeshLocalActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public MeshProvisioningBuilder setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public String getNetworkKey() {
        return mNetworkKey;
    }

    public MeshProvisioningBuilder setNetworkKey(String mNetwordKey) {
        this.mNetworkKey = mNetwordKey;
        return this;
    }

    public String[] getAppKeys() {
        return mAppKeys;
    }

    /**
     * Like the device list, the array is stored as given, not copied.
     */
    public MeshProvisioningBuilder setAppKeys(String[] mAppKeys) {
        this.mAppKeys = mAppKeys;
        return this;
    }
}
