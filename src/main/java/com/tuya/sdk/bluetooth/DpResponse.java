package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;

/**
 * Plain holder for a DP notification: type, subType, length and the parsed bean. No field is
 * validated, and the bean may be null.
 */
public class DpResponse {
    public int type;
    public int subType;
    public int length;
    public BLEDpResponseBean dpResponseBean;

    public DpResponse(int i, int i2, int i3, BLEDpResponseBean bLEDpResponseBean) {
        this.type = i;
        this.subType = i2;
        this.length = i3;
        this.dpResponseBean = bLEDpResponseBean;
    }

    public int getType() {
        return this.type;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getLength() {
        return this.length;
    }

    public BLEDpResponseBean getDpResponseBean() {
        return this.dpResponseBean;
    }
}
