package com.tuya.smart.home.sdk.builder;

import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;

/**
 * What a gateway's sub-device activation needs: the gateway id, how long to search (seconds) and
 * who hears of the devices found.
 */
public class TuyaGwSubDevActivatorBuilder {
    private String devId;
    /**
     * Seconds, per the class comment; stays 0 if setTimeOut is never called.
     */
    private long timeOut;
    private ITuyaSmartActivatorListener listener;

    /**
     * Each setter returns this so calls chain; none checks its value, so a null id or a zero
     * timeout passes straight through.
     */
    public TuyaGwSubDevActivatorBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public String getDevId() {
        return devId;
    }

    public TuyaGwSubDevActivatorBuilder setTimeOut(long timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public TuyaGwSubDevActivatorBuilder setListener(ITuyaSmartActivatorListener listener) {
        this.listener = listener;
        return this;
    }

    public ITuyaSmartActivatorListener getListener() {
        return listener;
    }
}
