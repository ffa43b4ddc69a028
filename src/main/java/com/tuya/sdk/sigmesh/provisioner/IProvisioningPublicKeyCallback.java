/*
 * Like the other result listeners, but onStep also reports intermediate progress for the device as
 * a step string.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IProvisioningPublicKeyCallback {

    void onSuccess(SearchDeviceBean searchDeviceBean);

    void onFail(SearchDeviceBean searchDeviceBean,String errorCode,String errorMsg);

    void onStep(SearchDeviceBean searchDeviceBean,String step);
}
