/*
 * Receives the outcome of sending a confirmation for a device, and ProvisioningConfirmState calls
 * both of its methods.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IProvisoningConfirmCallback {

    void onSuccess(SearchDeviceBean searchDeviceBean);

    void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg);
}
