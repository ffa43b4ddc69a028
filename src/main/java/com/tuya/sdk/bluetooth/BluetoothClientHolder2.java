/*
 * Holds one shared BluetoothClient, created lazily by init using double-checked locking on the
 * class; getBluetoothClient returns null until init has run.
 */
package com.tuya.sdk.bluetooth;

import android.content.Context;

import com.tuya.sdk.blelib.BluetoothClient;

public class BluetoothClientHolder2 {

    /**
     * volatile, so a client assigned inside the lock is seen fully constructed by threads that
     * read it without locking.
     */
    public volatile BluetoothClient bluetoothClient;

    public static BluetoothClientHolder2 getInstance() {
        return BluetoothClientHolder2.SingletonHolder.getInstance();
    }

    public static class SingletonHolder {
        public static BluetoothClientHolder2 INSTANCE = new BluetoothClientHolder2();

        public SingletonHolder() {
        }

        public static BluetoothClientHolder2 getInstance() {
            return BluetoothClientHolder2.SingletonHolder.INSTANCE;
        }
    }

    /**
     * Only the first call's context is used; once the client exists, later calls do nothing.
     */
    public void init(Context context) {
        if (bluetoothClient == null) {
            synchronized (BluetoothClientHolder2.class) {
                if (bluetoothClient == null) {
                    bluetoothClient = new BluetoothClient(context);
                }
            }
        }
    }

    public BluetoothClient getBluetoothClient() {
        return bluetoothClient;
    }
}
