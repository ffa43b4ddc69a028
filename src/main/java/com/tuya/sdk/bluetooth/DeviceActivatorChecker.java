/*
 * Checks whether a mesh device is activated by wrapping a check activator from BlueMeshConfig and
 * relaying its success or failure to an ActivatorResultCallback. startCheck creates and starts a
 * new activator and stores it in a field, so stopCheck can stop it later. Step events are only
 * logged.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshActivatorListener;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMeshActivator;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceActivatorChecker {

    public static final String TAG = "CheckDeviceActivatorStatus";
    public static final int CHECK_STATUS_CODE = 50;
    public static final int CHECK_RESULT_CODE = 51;

    public ITuyaBlueMeshActivator activator;

    /**
     * Does nothing if startCheck was never called; otherwise it stops the most recently started
     * activator.
     */
    public void stopCheck() {
        if (activator != null) {
            activator.stopActivator();
        }
    }

    public void startCheck(String deviceId, ActivatorResultCallback callback) {
        // Each call replaces the stored activator without stopping an earlier one, so call
        // stopCheck first when restarting; a null callback is accepted and results are then
        // dropped.
        activator = BlueMeshConfig.newCheckMeshDeviceActivator(deviceId, new IBlueMeshActivatorListener() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                if (callback != null) {
                    callback.onSuccess(deviceBean);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onStep(String step, Object o) {
                L.d(TAG, "step: " + step + "devId" + o);
            }
        });
        activator.startActivator();
    }
}
