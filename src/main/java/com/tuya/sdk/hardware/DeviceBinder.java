/*
 * Resolves a gateway id through the device plugin's cache and reports the resulting DeviceBean, or
 * the cache's error, to one AP listener. When no device plugin is registered, it reports the
 * not-supported error instead.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.api.config.IApConnectListener;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * Takes the gateway that registered with the pairing token into the device cache and tells the
 * AP listener.
 */
public class DeviceBinder {
    /**
     * The session's listener; the activator's errors go to it too.
     */
    public final IApConnectListener listener;

    public DeviceBinder(IApConnectListener listener) {
        this.listener = listener;
    }

    /**
     * With a null listener every outcome is dropped silently.
     */
    public void bindGateway(String gwId) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin == null) {
            if (listener != null) {
                listener.onActiveError(String.valueOf(HardwareErrorCodes.ERR_DEVICE_SERVICE_NOT_SUPPORTED),
                        HardwareErrorCodes.getErrorMessage(HardwareErrorCodes.ERR_DEVICE_SERVICE_NOT_SUPPORTED));
            }
            // Returning is required here, since going on would dereference the missing plugin.
            return;
        }
        // The listener hears from within this callback, on whatever thread the cache manager calls
        // it.
        devicePlugin.newTuyaDeviceDataCacheManager().getDevice(gwId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                if (listener != null) {
                    listener.onActiveSuccess(deviceBean);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onActiveError(errorCode, errorMessage);
                }
            }
        });
    }
}
