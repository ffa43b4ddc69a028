/*
 * Gives subclasses a SafeHandler on the main looper that takes this object as its
 * Handler.Callback, so messages sent to handler arrive at handleMessage.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tuya.sdk.blescan.utils.SafeHandler;

public abstract class BaseMessageHandler implements MeshLifecycle, Handler.Callback {
    public static final int MSG_SCAN = 100;
    public static final int MSG_CONNECT = 101;
    public static final int MSG_TIMEOUT = 102;

    public Handler handler = new SafeHandler(Looper.getMainLooper(), this);

    /**
     * The default returns false for every message, reporting it as not handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
