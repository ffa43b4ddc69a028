/*
 * Polls a server task until it reports a result for at least one device, or until the deadline
 * passes. The constructor fixes that deadline from the response it is given. Each pollTaskResult
 * call checks the deadline, then asks TaskResultBusiness for the result of the response's task id.
 * A failed request or an empty result starts a new poll with the same callback, so the chain ends
 * only in callback.onSuccess or callback.onError.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

import java.util.List;

public class DeviceTaskPoller {

    public SaveDeviceToGroupResp pollingBean;
    public final long expireTime;
    public final TaskResultBusiness taskApi;

    public DeviceTaskPoller(SaveDeviceToGroupResp saveDeviceToGroupResp) {
        pollingBean = saveDeviceToGroupResp;
        taskApi = new TaskResultBusiness();
        // Multiplying by 1000L keeps the product in long arithmetic; for example, 30 expired
        // seconds sets the deadline 30000 ms after construction.
        expireTime = System.currentTimeMillis() + pollingBean.getExpiredSeconds() * 1000L;
    }

    public void pollTaskResult(final ITuyaResultCallback<DeviceTaskResultBean> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        // pollingBean is public and not final, so it can be cleared after construction; this check
        // runs again on every retry.
        if (pollingBean == null) {
            callback.onError("", "internal error,mPollingBean cannot be null");
            return;
        }

        // Each retry passes through this check, so it is what ends a chain of failed or empty
        // polls once the deadline is past.
        if (System.currentTimeMillis() > expireTime) {
            callback.onError("", "timeout");
            return;
        }

        taskApi.getTaskResult(pollingBean.getTaskId(), new Business.ResultListener<DeviceTaskResultBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DeviceTaskResultBean response, String apiName) {
                retryPoll(bizResponse, response, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DeviceTaskResultBean response, String apiName) {
                handleResult(bizResponse, response, apiName);
            }

            private void handleResult(BusinessResponse bizResponse, DeviceTaskResultBean response, String apiName) {
                List<DeviceTaskResultBean.TaskResultBean> successDevices = response.getSuccess();
                List<String> failedDevices = response.getFailed();
                // Either list with entries counts as done, even if the other is null. For example,
                // one failed id and a null success list still goes to onSuccess; both lists null
                // or empty means the task has not finished.
                if ((successDevices != null && !successDevices.isEmpty()) || (failedDevices != null && !failedDevices.isEmpty())) {
                    callback.onSuccess(response);
                } else {
                    retryPoll(bizResponse, response, apiName);
                }
            }

            // Its arguments are ignored; both a request failure and an empty result take this path
            // and start the whole check sequence again.
            private void retryPoll(BusinessResponse bizResponse, DeviceTaskResultBean response, String apiName) {
                pollTaskResult(callback);
            }
        });

    }


}
