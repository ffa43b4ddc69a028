/*
 * Send callback for the provision-data command. On success it posts a DelayedConfirmRunnable on
 * the activator's main handler, so the confirm query starts 3000 ms later; on failure it only
 * logs.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

/** @noinspection ALL*/
public class ProvisionDataCallback implements MeshCallbacks.SendCallback {
    /**
     * The activator whose handler and confirm step are used; DelayedConfirmRunnable reads it back
     * through this field.
     */
    public final SigMeshBatchActivatorIm activator;


    public ProvisionDataCallback(SigMeshBatchActivatorIm sigMeshBatchActivatorIm) {
        this.activator = sigMeshBatchActivatorIm;
    }

    @Override
    public void onSuccess() {
        L.i("SigMeshBatchActivatorIm", "step2fastProvisionDataAction onSuccess: ");
        activator.mainHandler.postDelayed(new DelayedConfirmRunnable(this), 3000);
    }

    @Override
    public void onFailure(String errorCode, String errorMsg) {
        L.d("SigMeshBatchActivatorIm", "step2fastProvisionDataAction onFailure() called with: code = [" + errorCode + "], error = [" + errorMsg + "]");
    }
}
