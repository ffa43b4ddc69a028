package com.tuya.smart.android.base.event;

/**
 * Event bus model: the phone's network became available or was lost.
 */
public class NetWorkStatusEventModel {
    public boolean available;

    public boolean isAvailable() {
        return available;
    }

    public NetWorkStatusEventModel() {
    }

    public NetWorkStatusEventModel(boolean available) {
        this.available = available;
    }
}
