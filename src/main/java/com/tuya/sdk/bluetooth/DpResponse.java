/*
 * Bundles a data-point response bean with its type, subtype and length. The constructor sets each
 * value once and the getters read it back, though the fields are also public and writable.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;

public class DpResponse {
    public int type;
    public int subType;
    public int length;
    public BLEDpResponseBean dpResponseBean;

    public DpResponse(int type, int subType, int length, BLEDpResponseBean dpResponseBean) {
        this.type = type;
        this.subType = subType;
        this.length = length;
        this.dpResponseBean = dpResponseBean;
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
