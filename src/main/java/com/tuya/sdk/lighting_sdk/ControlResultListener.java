/*
 * Turns the network result of publishing dps for a group pack into calls on the IResultCallback
 * held by the GroupPackFetchCallback that created it.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

//设备组合控制结果回调
public class ControlResultListener implements Business.ResultListener<Boolean> {
    public final GroupPackFetchCallback fetchCallback;

    public ControlResultListener(GroupPackFetchCallback groupPackFetchCallback) {
        this.fetchCallback = groupPackFetchCallback;
    }

    @Override
    public void onSuccess(BusinessResponse businessResponse, Boolean result, String s) {
        fetchCallback.callback.onSuccess();
    }

    @Override
    public void onFailure(BusinessResponse businessResponse, Boolean result, String s) {
        // The error code and message come from the BusinessResponse; the Boolean result is read on
        // neither path.
        fetchCallback.callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
    }
}
