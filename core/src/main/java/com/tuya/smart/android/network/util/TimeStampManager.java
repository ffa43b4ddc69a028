package com.tuya.smart.android.network.util;

/**
 * The cloud's clock: every answer's time {@code t} (milliseconds) sets the offset from the phone's
 * clock, so that time stamps follow the server.
 */
public class TimeStampManager {
    private static final TimeStampManager INSTANCE = new TimeStampManager();

    /**
     * Written on network threads and read when requests are built, hence volatile.
     */
    private volatile long offset;

    public static TimeStampManager instance() {
        return INSTANCE;
    }

    /**
     * A new session starts from the phone's clock until the cloud answers again.
     */
    public void onCreated() {
        offset = 0;
    }

    public void setServerTime(long serverTime) {
        // A missing or zero t keeps the last offset.
        if (serverTime > 0) {
            // E.g. server 1,000,500 and phone 1,000,000 give an offset of 500, so stamps run 500
            // ms ahead of the phone.
            offset = serverTime - System.currentTimeMillis();
        }
    }

    public long getCurrentTimeStamp() {
        return System.currentTimeMillis() + offset;
    }
}
