/*
 * Waits for one reply. The constructor registers on the SDK event bus and starts a timeout on the
 * main thread. Whichever comes first, a matching message or the timeout, calls finish, which
 * cancels the other and unregisters before the caller is told.
 */
package com.tuya.sdk.sigmesh.callback;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.sigmesh.event.SigMeshCallBackEvent;
import com.tuya.sdk.sigmesh.event.SigMeshCallBackEventModel;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.TuyaSdk;

/**
 * Waits on the event bus for the answer of one node (its node id in hex) with the given opcode and
 * hands the message on; no answer within the timeout is an error.
 */
public class SigMeshCommandDataCallBack implements SigMeshCallBackEvent {

    /**
     * Milliseconds to wait for the reply before the timeout error is reported.
     */
    public static final long TIMEOUT = 5000;

    private final int mNodeAddress;
    private final int mBackOpCode;
    private final ITuyaResultCallback<MeshMessage> mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            finish();
            mCallback.onError("13007", "mesh device no response");
        }
    };

    public SigMeshCommandDataCallBack(String nodeId, int backOpCode, ITuyaResultCallback<MeshMessage> callback) {
        // The node id is hex: "0010" gives address 16; a non-hex id throws NumberFormatException
        // before anything is registered.
        this.mNodeAddress = Integer.parseInt(nodeId, 16);
        this.mBackOpCode = backOpCode;
        this.mCallback = callback;
        TuyaSdk.getEventBus().register(this);
        mHandler.postDelayed(mTimeout, TIMEOUT);
    }

    @Override
    public void onEventMainThread(SigMeshCallBackEventModel eventModel) {
        MeshMessage message = eventModel.getMeshMessage();
        // Messages from other nodes or with other opcodes are left to other listeners, and the
        // wait goes on.
        if (message == null || message.getSrcAddress() != mNodeAddress || message.getOpCode() != mBackOpCode) {
            return;
        }
        finish();
        mCallback.onSuccess(message);
    }

    private void finish() {
        mHandler.removeCallbacks(mTimeout);
        if (TuyaSdk.getEventBus().isRegistered(this)) {
            TuyaSdk.getEventBus().unregister(this);
        }
    }
}
