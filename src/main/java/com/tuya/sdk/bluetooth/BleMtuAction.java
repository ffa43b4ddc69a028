/*
 * Requests an MTU for mac and reports the result through callback at most once. start enters
 * configMtu2 with retry 0, and each response with a non-zero code re-enters it with retry plus
 * one. Each report nulls callback, so later responses find nothing to call. stop also nulls
 * callback, so results that arrive after it are dropped.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;

/**
 * Asks for an MTU and never reports an error: after MAX_RETRY failed attempts it reports
 * DEFAULT_MTU.
 */
public class BleMtuAction extends BaseMessageHandler {
    public static final int MAX_RETRY = 2;
    public static final int DEFAULT_MTU = 23;
    public int mtu;
    public String mac;
    public ResultCallback<Integer> callback;

    public BleMtuAction(String mac, int mtu, ResultCallback<Integer> callback) {
        this.mtu = mtu;
        this.mac = mac;
        this.callback = callback;
    }

    private void configMtu2(int retry) {
        // retry 0 and 1 each send one request, so at most two attempts are made.
        if (retry < MAX_RETRY) {
            BluetoothClientHolder.getInstance().getBluetoothClient().configMtu(mac, mtu, new BleMtuResponse() {
                @Override
                public void onResponse(int code, Integer data) {
                    // Code 0 reports data, the value from the response, which may differ from the
                    // requested mtu.
                    if (code == 0) {
                        if (callback != null) {
                            callback.onSuccess(data);
                            callback = null;
                        }
                    } else {
                        configMtu2(retry + 1);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(DEFAULT_MTU);
                callback = null;
            }
        }
    }

    @Override
    public void start() {
        int retry = 0;
        configMtu2(retry);
    }

    @Override
    public void stop() {
        callback = null;
    }

}
