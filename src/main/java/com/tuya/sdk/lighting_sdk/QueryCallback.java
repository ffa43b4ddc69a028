/*
 * Handles the reply to one device query sent by QueryTask: success or error bumps the matching
 * counter on the task, then checkDone clears the DeviceQuery querying flag once the replies equal
 * the pending id count.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public class QueryCallback implements ITuyaDataCallback<DeviceBean> {

    /**
     * Every callback from one QueryTask run holds the same task, so all replies add to shared
     * counters.
     */
    public final QueryTask task;

    public QueryCallback(QueryTask task) {
        super();
        this.task = task;
    }


    @Override
    public void onSuccess(DeviceBean deviceBean) {
        L.d("TuyaLightingDeviceQuery", "query " + deviceBean.getDevId() + " success");
        // Each reply, success or error, moves the task closer to clearing querying.
        task.successCount++;
        task.checkDone();
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        L.d("TuyaLightingDeviceQuery", "errorCode:" + errorCode + "  msg:" + errorMessage);
        task.errorCount++;
        task.checkDone();
    }
}
