/*
 * Turns the connect event that answers one group command, or its absence, into a single
 * IResultCallback result. Construction registers the object on the SDK event bus and arms a 3000
 * ms timer. A ConnectEvent whose device id equals targetId cancels the timer, reports success or
 * failure and unregisters; if the timer fires first it reports a timeout and unregisters. Events
 * for other device ids are ignored and leave the timer running.
 */
package com.tuya.sdk.bluemesh.mesh.utils;

import android.os.Handler;
import android.os.Message;

import com.tuya.sdk.bluetooth.BlueMeshLifecycle;
import com.tuya.sdk.bluetooth.ConnectEvent;
import com.tuya.sdk.bluetooth.ConnectEventListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;

public class BlueMeshCallback implements ConnectEventListener, BlueMeshLifecycle {

    public static final long TIMEOUT_MS = 3000;
    public String targetId;
    public IResultCallback callback;

    public CommandType commandType;

    public enum CommandType {
        GROUP
    }

    public BlueMeshCallback(String targetId, CommandType type, IResultCallback callback) {
        this.targetId = targetId;
        this.callback = callback;
        commandType = type;
        TuyaSdk.getEventBus().register(this);
        startTimeout();
    }

    public static final String TAG = "BlueMeshCallback";

    public static final int MSG_TIMEOUT = 101;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * creating this object, and that thread needs a looper; field initialisers run before the
     * constructor body, so startTimeout finds the handler ready.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIMEOUT) {
                if (callback != null) {
                    // Fixed code 13017 with message TIME_OUT reports that no matching event came
                    // within TIMEOUT_MS.
                    callback.onError("13017", "TIME_OUT");
                }
                onDestroy();
            }
        }
    };

    private void startTimeout() {
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        TuyaSdk.getEventBus().unregister(this);
    }

    @Override
    public void onEvent(ConnectEvent connectEvent) {
        L.d(TAG, "receive BlueMeshGroupUpdateEventModel1 " + targetId + "  " +
                connectEvent.getDeviceId());

        if (targetId.equals(connectEvent.getDeviceId())) {
            if (commandType.equals(CommandType.GROUP)) {
                timeoutHandler.removeMessages(MSG_TIMEOUT);

                if (connectEvent.getConnected()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        // On a failed connection the event's token is passed as the error code and
                        // its address as the error message.
                        callback.onError(connectEvent.getToken(), connectEvent.getAddress());
                    }
                }
                onDestroy();
            }
        }
    }

}
