/*
 * Requests an MTU from the shared Bluetooth client for one address, retrying on any nonzero
 * response code until MAX_RETRY_COUNT attempts have failed, then reporting error 202. The callback
 * is nulled after first use, so at most one result is delivered, and stop silences it.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;

public class MtuAction extends BleBaseHandler {

    public String mac;
    public int mtu;
    public ResultCallback<Integer> callback;
    public static final int MAX_RETRY_COUNT = 2;

    public MtuAction(String mac, int mtu, ResultCallback<Integer> callback) {
        this.mtu = mtu;
        this.mac = mac;
        this.callback = callback;
    }

    @Override
    public void start() {
        configMtuRetry(0);
    }

    private void configMtuRetry(final int retryCount) {
        // retryCount counts failed attempts: with MAX_RETRY_COUNT 2, attempts 0 and 1 are sent,
        // and a failure of attempt 1 calls with 2, which reports MSG_MTU_ERROR_SET.
        if (retryCount < MAX_RETRY_COUNT) {
            BluetoothClientHolder2.getInstance().getBluetoothClient().configMtu(mac, mtu, new BleMtuResponse() {
                @Override
                public void onResponse(int code, Integer data) {
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(data);
                            callback = null;
                        }
                    } else {
                        configMtuRetry(retryCount + 1);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(202, "MSG_MTU_ERROR_SET");
                callback = null;
            }
        }
    }

    @Override
    public void stop() {
        // Does not cancel a request in flight; its reply is only ignored.
        callback = null;
    }
}
