/*
 * Fetches a device task's result by task ID through one asynchronous request, read into a
 * DeviceTaskResultBean.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;

public class TaskResultBusiness extends Business {


    /**
     * Same API name as AreaBusiness.TASK_RESULT_GET_API, so both classes send the same request.
     */
    private static final String TASK_RESULT_GET_API = "tuya.m.cl.device.task.result.get";

    public void getTaskResult(String taskId, final Business.ResultListener<DeviceTaskResultBean> resultListener) {
        ApiParams apiParams = new ApiParams(TASK_RESULT_GET_API, "1.0");
        apiParams.putPostData("taskId", taskId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, DeviceTaskResultBean.class, resultListener);
    }


}
