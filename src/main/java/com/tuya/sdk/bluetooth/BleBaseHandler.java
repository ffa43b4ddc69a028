/*
 * Abstract base giving each MeshLifecycle implementation a main-looper SafeHandler that calls back
 * here; by default no message is handled.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tuya.sdk.blescan.utils.SafeHandler;

public abstract class BleBaseHandler implements MeshLifecycle , Handler.Callback{


    public Handler handler = new SafeHandler(Looper.getMainLooper(), this);

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
