package com.tuya.sdk.blescan;

/**
 * filter decides whether a scanned device is handed to the request's response; filterOnly lets a
 * request look at a device without taking it.
 */
public interface ScanFilter {
    boolean filter(ScanLeBean scanLeBean);

    /**
     * Called for every result before filter, whatever filter then decides; its return value does
     * not decide delivery.
     */
    boolean filterOnly(ScanLeBean scanLeBean);
}
