/*
 * Sends Wi-Fi credentials (SSID, password and token) to a device found in a mesh search. It builds
 * a WifiInfoAction from the device's vendor id, mesh address, MAC and session key, then starts it.
 * The action's result is passed on to the callback given at construction. An empty SSID fails at
 * once with code "20027" and builds no action. The last action built is kept so that onDestroy can
 * stop it.
 */
package com.tuya.sdk.bluemesh.local.wifi;

import android.text.TextUtils;

import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.blemesh.action.WifiInfoAction;
import com.tuya.sdk.tuyamesh.blemesh.builder.WifiInfoBuilder;
import com.tuya.sdk.tuyamesh.utils.MeshLog;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class ConfigWifiInfo {

    private static final String TAG = "ConfigWifiInfo";
    private IConfigWifiInfoCallback mCallback;

    private WifiInfoAction mWifiInfoAction;

    public ConfigWifiInfo(IConfigWifiInfoCallback callback) {
        mCallback = callback;
    }

    public void doConfigWifiInfo(final SearchDeviceBean searchDeviceBean, String ssid, String pwd, final String token) {
        if (TextUtils.isEmpty(ssid)) {
            MeshLog.e(TAG, "wifi ssid is empty");
            if (mCallback != null) {
                mCallback.onFail(searchDeviceBean,
                        "20027",
                        "wifi ssid is empty");
            }
            return;
        }
        MeshLog.d(TAG, String.valueOf(searchDeviceBean.getVendorId()));
        mWifiInfoAction = new WifiInfoBuilder()
                .setVendorId(searchDeviceBean.getVendorId())
                .setMeshAddress(searchDeviceBean.getMeshAddress())
                .setMacAddress(searchDeviceBean.getMacAdress())
                .setSsid(ssid)
                .setPassword(pwd)
                .setToken(token)
                .setSessionKey(searchDeviceBean.getSessionKey())
                .setCommandAction(new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        if (mCallback != null) {
                            // Success reports the token that was passed into doConfigWifiInfo,
                            // paired with the device bean.
                            mCallback.onSuccess(searchDeviceBean, token);
                        }
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        if (mCallback != null) {
                            mCallback.onFail(searchDeviceBean, code, error);
                        }
                    }
                })
                .build();
        // Each call replaces mWifiInfoAction, so onDestroy reaches only the most recently started
        // action.
        mWifiInfoAction.startConfig();
    }

    public void onDestroy() {
        // Still null if doConfigWifiInfo was never called or only hit the empty-SSID return.
        if (mWifiInfoAction != null) {
            mWifiInfoAction.stop();
        }
    }
}
