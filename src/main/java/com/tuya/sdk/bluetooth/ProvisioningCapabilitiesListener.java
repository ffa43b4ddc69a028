/*
 * Delivers a device's provisioning capabilities once they are read, or reports a failure with a
 * code and message instead.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * mesh配置设备结果回调
 */
public interface ProvisioningCapabilitiesListener {

    void onCapabilities(SearchDeviceBean device,ProvisioningCapabilities provisioningCapabilities);

    void onFailure(SearchDeviceBean device,String code, String error);

}
