/*
 * Completion listener keyed by device, where failures carry an error code and a readable message
 * as strings.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface IConfigModelPublicationCallback {
    void onSuccess(SearchDeviceBean searchDeviceBean);

    void onFail(SearchDeviceBean searchDeviceBean,String errorCode,String errorMsg);
}
