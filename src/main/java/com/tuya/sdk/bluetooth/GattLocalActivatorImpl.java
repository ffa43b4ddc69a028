/*
 * Extends the base step callbacks with two more that the mesh-token flow uses. A GATT connection
 * callback remaps two step codes and hands the stored auth key to onPrepareAuth. A send callback,
 * once the Wi-Fi settings have gone out, disconnects and hands the key plus the local token to
 * onFinalize. Both look up the key by MAC in the authKeyMap filled by the inherited mesh callback,
 * so they rely on that earlier step having run for the same device.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class GattLocalActivatorImpl extends LocalActivatorImpl {
    public GattLocalActivatorImpl(SearchActivatorCallback callback, SearchCallback activatorCallback) {
        super(callback, activatorCallback);
    }

    /**
     * Set as the connection callback only for the second connection, made in
     * MeshTokenLocalActivator.onAuthorize.
     */
    public SearchDeviceCallback gattCallback = new SearchDeviceCallback() {
        @Override
        public void onDeviceFound(SearchDeviceBean searchDeviceBean, String token) {
            if (activatorCallback != null) {
                // Reports these two step codes under the codes of this flow
                if (TextUtils.equals("20010", token)) {
                    token = "20024";
                } else if (TextUtils.equals("20018", token)) {
                    token = "20022";
                }
                activatorCallback.onDeviceFound(searchDeviceBean, token);
            }

        }

        @Override
        public void onDeviceChecked(SearchDeviceBean searchDeviceBean, boolean paired) {
            // A missing key means the mesh step stored none for this MAC; the device then fails
            // with code 20020 and the queue moves on.
            AuthKeyUUIDParser.AuthKeyInfo authKeyInfo = authKeyMap.get(searchDeviceBean.getMacAdress());
            if (authKeyInfo == null) {
                notifyError(searchDeviceBean, "20020", searchDeviceBean.getMacAdress() + "  authKeyUUIDBean is null");
                return;
            }
            callback.onPrepareAuth(searchDeviceBean, authKeyInfo);
        }

        @Override
        public void onGattServices(List<BleGattService> list) {

        }

        @Override
        public void onDeviceError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
            notifyError(searchDeviceBean, errorCode, errorMsg);
        }
    };

    public DeviceSearchListener2 sendCallback = new DeviceSearchListener2() {
        @Override
        public void onDeviceFound(SearchDeviceBean searchDeviceBean, String localToken) {
            if (activatorCallback != null) {
                // The 20026 step is reported before the key check, so a device can show this step
                // and then still fail with 20020.
                activatorCallback.onDeviceFound(searchDeviceBean, "20026");
            }
            // Drops the GATT connection, since LocalActivator.onSearchStart disconnects, before
            // the finale code runs.
            callback.onSearchStart();
            AuthKeyUUIDParser.AuthKeyInfo authKeyInfo = authKeyMap.get(searchDeviceBean.getMacAdress());
            if (authKeyInfo == null) {
                notifyError(searchDeviceBean, "20020", searchDeviceBean.getMacAdress() + "  authKeyUUIDBean is null");
                return;
            }
            callback.onFinalize(searchDeviceBean, authKeyInfo, localToken);
        }

        @Override
        public void onDeviceFoundDetailed(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
            notifyError(searchDeviceBean, errorCode, errorMsg);
        }
    };



    public SearchDeviceCallback getGattCallback() {
        return gattCallback;
    }

    public DeviceSearchListener2 getSendCallback() {
        return sendCallback;
    }

}
