/*
 * Holds a response type and sub-type pair filled in by callers; toString prints both.
 */
package com.tuya.sdk.ble.core.bean;

public class ExtTypeResponseBean {
    public int type;
    public int subType;

    @Override
    public String toString() {
        return "ExtTypeResponseBean{" +
                "type=" + type +
                ", subType=" + subType +
                '}';
    }
}
