/*
 * Asks the inherited configMtu to set the BLE MTU for one device address and reports through the
 * caller's callback: code 0 gives onSuccess with the returned value, any other code gives
 * onFailure with code 15001.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;

public class MtuRequest extends MeshCallbacks {

    public String mac;
    public int mtu;
    public MtuCallback callback;

    public MtuRequest(String mac, int mtu, MtuCallback callback) {
        this.mac = mac;
        this.mtu = mtu;
        this.callback = callback;
    }

    public void requestMtu() {
        configMtu(mac, mtu, new BleMtuResponse() {
            @Override
            public void onResponse(int code, Integer response) {
                // A null callback is allowed, and the outcome is then dropped.
                if (callback != null) {
                    if (code == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure("15001", "request mtu fail");
                    }
                }
            }
        });
    }

    public interface MtuCallback {
        void onSuccess(Integer mtu);

        void onFailure(String errorCode, String errorMsg);
    }
}
