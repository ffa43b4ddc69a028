/*
 * Value object bundling a numeric code and status with a BLEDpResponseBean; the constructor sets
 * all three public fields and each getter returns one of them unchanged.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;

public class DpResponseResult {
    public int code;
    public int status;
    public BLEDpResponseBean response;

    public DpResponseResult(int code, int status, BLEDpResponseBean response) {
        this.code = code;
        this.status = status;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public BLEDpResponseBean getResponse() {
        return response;
    }
}
