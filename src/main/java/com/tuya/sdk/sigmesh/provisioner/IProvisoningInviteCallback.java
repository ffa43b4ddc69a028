/*
 * ProvisioningInviteState calls onSuccess with the capabilities parsed from the device's reply, or
 * calls onFail with code 21002 and a message.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IProvisoningInviteCallback {
    void onSuccess(SearchDeviceBean searchDeviceBean, ProvisioningCapabilities capabilities);

    void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg);
}
