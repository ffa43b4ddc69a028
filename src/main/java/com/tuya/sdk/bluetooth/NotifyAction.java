/*
 * Enables notifications on one characteristic through TransferManager and reports once through
 * callback. A zero result code becomes success 300 ms later through the handler, a nonzero code
 * fails at once with 201, and if no result arrives within 10000 ms the timeout message fails with
 * 201. Whichever path reports first nulls callback, so the others do nothing.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;

public class NotifyAction extends BleBaseHandler {
    public static final String TAG = "tyble_BleNotifyAction";
    public static final int TIMEOUT_MSG = 100;
    public static final int NOTIFY_SUCCESS_MSG = 101;
    public String mac;
    public ConnectParams.GattUuidPair characteristic;
    public ResultCallback<Boolean> callback;
    public NotifyListener listener;

    public NotifyAction(String mac, NotifyListener listener, ConnectParams.GattUuidPair characteristic, ResultCallback<Boolean> callback) {
        this.mac = mac;
        this.characteristic = characteristic;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TIMEOUT_MSG:
                if (callback != null) {
                    callback.onError(201, "MSG_NOTIFY_ERROR_NOTIFY_TIMEOUT");
                    callback = null;
                }
                break;
            case NOTIFY_SUCCESS_MSG:
                if (callback != null) {
                    callback.onSuccess(true);
                    callback = null;
                }
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void start() {
        // Armed before registering, so a result that never arrives still fails after 10 s.
        handler.sendEmptyMessageDelayed(TIMEOUT_MSG, 10000);
        MeshLogger.logDebug(TAG, "startAction: ");
        TransferManager.getInstance().registerNotify(listener, mac, characteristic.serviceUuid, characteristic.characteristicUuid, new NotifyCallback() {
            @Override
            public void onNotifyResult(int code) {
                MeshLogger.logDebug(TAG, "onBleNotifyCallback: code = " + code + ", actionResponse= " + callback);
                // Clearing every pending message cancels the timeout; success is re-posted after
                // 300 ms, so stop within that window suppresses it.
                handler.removeCallbacksAndMessages(null);
                if (code == 0) {
                    handler.sendEmptyMessageDelayed(NOTIFY_SUCCESS_MSG, 300);
                } else {
                    if (callback != null) {
                        callback.onError(201, "MSG_NOTIFY_ERROR_NOTIFY");
                        callback = null;
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Does not unregister the notification; it only suppresses any later result.
        callback = null;
    }
}
