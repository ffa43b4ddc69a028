/*
 * A lazily created singleton that implements ITuyaPush, for the personal center's push calls.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.sdk.api.ITuyaPush;

/**
 * The push instance of the personal center.
 */
public class TuyaPushManager implements ITuyaPush {

    private static volatile TuyaPushManager instance;

    /**
     * The synchronized method creates the instance on the first call only, so every caller in the
     * process gets the same object.
     */
    public static synchronized TuyaPushManager getInstance() {
        if (instance == null) {
            instance = new TuyaPushManager();
        }
        return instance;
    }
}
