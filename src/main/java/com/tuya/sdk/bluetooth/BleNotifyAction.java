/*
 * Enables notification on one characteristic of mac and reports the outcome to callback at most
 * once. start posts timeout message 101 and calls BleNotifyManager.enableNotify. Its onNotify
 * clears that timeout, then either schedules success message 102 or reports failure at once.
 * handleMessage delivers the queued messages, and stop nulls callback so anything still queued or
 * arriving later is ignored.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;

import com.tuya.smart.android.common.utils.L;

public class BleNotifyAction extends BaseMessageHandler {
    public static final String TAG = "tyble_BleNotifyAction";
    public ResultCallback<Boolean> callback;
    public String mac;
    public ChannelUuidPair.ChannelUuidPairEntry characteristic;
    public ActivationCommands device;

    public BleNotifyAction(String mac, ActivationCommands device,
                           ChannelUuidPair.ChannelUuidPairEntry characteristic,
                           ResultCallback<Boolean> callback) {
        this.mac = mac;
        this.characteristic = characteristic;
        this.device = device;
        this.callback = callback;
    }

    /**
     * Message 102 is delayed success, 101 is the timeout; whichever runs first nulls callback so
     * the other does nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 102:
                if (callback != null) {
                    callback.onSuccess(true);
                    callback = null;
                }
                break;
            case 101:
                if (callback != null) {
                    callback.onError(205104, "MSG_NOTIFY_ERROR_NOTIFY");
                    callback = null;
                }
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void start() {
        // Fails with 205104 if no notify result arrives within 10 s.
        handler.sendEmptyMessageDelayed(101, 10 * 1000L);
        L.d(TAG, "startAction: ");
        BleNotifyManager.getInstance().enableNotify(device, mac, characteristic.serviceUuid, characteristic.characteristicUuid, new NotifyCallback() {
            @Override
            public void onNotify(int code) {
                L.d(TAG, "onBleNotifyCallback: code = " + code + ", actionResponse= " + callback);
                // Drops the pending timeout before reporting the result.
                handler.removeCallbacksAndMessages(null);
                if (code == 0) {
                    // Success is reported 300 ms later, and destroy within that window suppresses
                    // it.
                    handler.sendEmptyMessageDelayed(102, 300);
                } else {
                    // A non-zero code reports the same 205104 error as the timeout.
                    if (callback != null) {
                        callback.onError(205104, "MSG_NOTIFY_ERROR_NOTIFY");
                        callback = null;
                    }
                }
            }

        });
    }

    @Override
    public void stop() {
        // Queued messages are not removed here, so when they run the null callback makes them
        // no-ops.
        callback = null;
    }

}
