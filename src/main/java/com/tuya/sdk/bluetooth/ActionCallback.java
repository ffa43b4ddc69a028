/*
 * Passes the Boolean outcome of a controller action on to an IResultCallback. Each outcome is
 * logged under the action name, forwarded, and reported through MeshLogReporter.reportDeleteResult
 * for the owner's device. An error calls BleDeviceController2.cancelTimeoutFor on the owner at
 * once. A success posts a ReconnectRunnable on the owner's handler, which makes that same call two
 * seconds later.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

public class ActionCallback implements ResultCallback<Boolean> {
    public final BleDeviceController2 owner;
    public final IResultCallback resultCallback;
    public final String actionName;

    public ActionCallback(BleDeviceController2 controller, String tag, IResultCallback resultCallback) {
        this.owner = controller;
        this.actionName = tag;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onError(int i, String s) {
        L.e(BleDeviceController.TAG, actionName + " onError code:" + i + ", msg:" + s);
        resultCallback.onError(String.valueOf(i), s);
        // The owner is cast to BleDeviceController here and in onSuccess, so an owner of any other
        // type throws ClassCastException.
        MeshLogReporter.reportDeleteResult(((BleDeviceController) owner).bean.devId, false, s);
        BleDeviceController2.cancelTimeoutFor(owner);
    }

    @Override
    public void onSuccess(Boolean dpResponse) {
        L.d(BleDeviceController.TAG, actionName + " onSuccess");
        resultCallback.onSuccess();
        MeshLogReporter.reportDeleteResult(((BleDeviceController) owner).bean.devId, true, "");
        ((BleDeviceController) owner).handler.postDelayed(new ReconnectRunnable(this), 2000L);
    }
}
