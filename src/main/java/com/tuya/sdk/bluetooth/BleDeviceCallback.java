/*
 * Adapts a Boolean ResultCallback to an IResultCallback for the BleDeviceController operation
 * named by operationName. Both outcomes tell the caller first, then report the device id and the
 * outcome through MeshLogReporter.reportDeleteResult, and finally reach
 * BleDeviceController.onConfigTimeoutOf: at once on error, or two seconds later through
 * BleDeviceRunnable on success.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class BleDeviceCallback implements ResultCallback<Boolean> {
    public final IResultCallback callback;
    public final BleDeviceController controller;
    public final String operationName;

    public BleDeviceCallback(BleDeviceController controller, String operationName, IResultCallback callback) {
        this.controller = controller;
        this.operationName = operationName;
        this.callback = callback;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        L.e("tyble_BleDeviceController", operationName + " onError code:" + errCode + ", msg:" + errMsg);

        // errCode is passed on as its decimal string, so 5 becomes "5".
        callback.onError(String.valueOf(errCode), errMsg);

        MeshLogReporter.reportDeleteResult(BleDeviceController.getControllerBean(controller).devId, false, errMsg);
        BleDeviceController.onConfigTimeoutOf(controller);
    }

    @Override
    public void onSuccess(Boolean result) {
        // The Boolean result value itself is never inspected.
        L.d("tyble_BleDeviceController", operationName + " onSuccess");
        callback.onSuccess();
        MeshLogReporter.reportDeleteResult(BleDeviceController.getControllerBean(controller).devId, true, "");
        controller.handler.postDelayed(new BleDeviceRunnable(this), 2000L);
    }
}
