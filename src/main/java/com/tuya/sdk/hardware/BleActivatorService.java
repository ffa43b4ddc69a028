/*
 * Checks a BLE activation request and hands it to the BLE plugin's controller, then passes the
 * controller's success and error callbacks on to the caller's listener. startActivator checks
 * homeId, uuid and timeout in that order and then looks up the plugin. The first failure is
 * reported through the listener, and the method returns without starting anything. stopActivator
 * looks up the same plugin and cancels activation by uuid; if the uuid or the plugin is missing,
 * it only logs.
 */
package com.tuya.sdk.hardware;

import androidx.annotation.NonNull;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.ble.api.BleControllerBean;
import com.tuya.smart.android.ble.api.OnBleActivatorListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaBlePlugin;
import com.tuya.smart.sdk.api.IBleActivator;
import com.tuya.smart.sdk.api.IBleActivatorListener;
import com.tuya.smart.sdk.bean.BleActivatorBean;
import com.tuya.smart.sdk.bean.DeviceBean;

public class BleActivatorService implements IBleActivator {

    public static final String TAG = "activator_BleActivatorService";

    @Override
    public void startActivator(@NonNull final BleActivatorBean bleActivatorBean, final IBleActivatorListener listener) {
        // Each failed check calls onFailure at most once, and only if a listener was given, then
        // returns. With a null listener, failures are only logged.
        if (bleActivatorBean.homeId <= 0) {
            L.d(TAG, "[checkActivatorParam] invalid 'homeId'.");
            if (listener != null) {
                listener.onFailure(207002, HardwareErrorCodes.getErrorMessage(207002), null);
            }
            return;
        }

        if (ParamChecker.isEmpty(bleActivatorBean.uuid)) {
            L.d(TAG, "[checkActivatorParam] 'uuid' cannot be empty.");
            if (listener != null) {
                listener.onFailure(207003,
                        HardwareErrorCodes.getMissingParamMessage("uuid"), null);
            }
            return;
        }

        if (bleActivatorBean.timeout <= 0) {
            L.d(TAG, "[checkActivatorParam] invalid 'timeout'.");
            if (listener != null) {
                listener.onFailure(207004, HardwareErrorCodes.getErrorMessage(207004), null);
            }
            return;
        }

        // The plugin is looked up on every call, so a missing plugin yields error 207001 only
        // after all parameter checks have passed.
        ITuyaBlePlugin tuyaBlePlugin = PluginManager.service(ITuyaBlePlugin.class);
        if (tuyaBlePlugin == null) {
            L.d(TAG, "[startActivator] tuyaBlePlugin is null.");
            if (listener != null) {
                listener.onFailure(207001, HardwareErrorCodes.getErrorMessage(207001), null);
            }
            return;
        }

        BleControllerBean bleControllerBean = new BleControllerBean();
        bleControllerBean.uuid = bleActivatorBean.uuid;
        bleControllerBean.address = bleActivatorBean.address;
        bleControllerBean.productId = bleActivatorBean.productId;
        bleControllerBean.deviceType = bleActivatorBean.deviceType;
        bleControllerBean.isShare = bleActivatorBean.isShare;
        // Integer division truncates: a timeout of 5500 becomes 5, and any positive value under
        // 1000 becomes 0.
        bleControllerBean.timeout = bleActivatorBean.timeout / 1000L;
        bleControllerBean.homeId = bleActivatorBean.homeId;
        // On every callback, this listener null-checks the caller's listener and forwards the
        // code, message and data unchanged.
        bleControllerBean.onBleActivatorListener = new OnBleActivatorListener() {
            @Override
            public void onConfigSuccess(DeviceBean deviceBean) {
                if (listener != null) {
                    listener.onSuccess(deviceBean);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Object data) {
                if (listener != null) {
                    listener.onFailure(errorCode, errorMessage, data);
                }
            }
        };
        tuyaBlePlugin.getTuyaBleController().activator(bleControllerBean);
    }

    @Override
    public void stopActivator(String uuid) {
        // Unlike startActivator, these failures have no listener to notify, so they are only
        // logged at error level.
        if (ParamChecker.isEmpty(uuid)) {
            L.e(TAG, "[stopActivator] uuid is empty.");
            return;
        }
        ITuyaBlePlugin tuyaBlePlugin = PluginManager.service(ITuyaBlePlugin.class);
        if (tuyaBlePlugin == null) {
            L.e(TAG, "[stopActivator] tuyaBlePlugin is null.");
            return;
        }
        tuyaBlePlugin.getTuyaBleController().stopActivator(uuid);
    }

}
