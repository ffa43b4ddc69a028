/*
 * Sends Wi-Fi credentials to a searched mesh device. configWifi rejects an empty SSID with error
 * 20027. Otherwise it builds and starts a WifiInfoAction from the device's identifiers, session
 * key, SSID, password and token, and relays the outcome to the listener. cancel stops the latest
 * action.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class WifiConfigurator {


    public static final String TAG = "ConfigWifiInfo";
    /**
     * Replaced on each call that passes the SSID check, so cancel reaches only the most recent
     * action.
     */
    public WifiInfoAction request;

    /**
     * May be null; every report checks it first, and results are then dropped.
     */
    public DeviceSearchListener2 callback;


    public WifiConfigurator(DeviceSearchListener2 callback) {
        this.callback = callback;


    }


    public void configWifi(final SearchDeviceBean device, final String ssid, final String pwd, final String token) {

        if (TextUtils.isEmpty(ssid)) {
            MeshLogger.logError(TAG, "wifi ssid is empty");
            if (this.callback != null) {
                this.callback.onDeviceFoundDetailed(device, "20027", "wifi ssid is empty");
            }
            return;
        }
        // From here device must be non-null, since its getters are called.
        MeshLogger.logDebug(TAG, device.getVendorId() + "");
        request = new WifiInfoActionBuilder()
                .setMeshIndex(device.getVendorId())
                .setVendorId(device.getMeshAddress())
                .setDeviceId(device.getMacAdress())
                .setSsid(ssid)
                .setPassword(pwd)
                .setToken(token)
                .setMeshKey(device.getSessionKey())
                .setCallback(new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            // Success reports the token the caller passed in.
                            callback.onDeviceFound(device, token);
                        }
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onDeviceFoundDetailed(device, errorCode, errorMsg);
                        }
                    }
                })
                .build();

        request.start();

    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }


}
