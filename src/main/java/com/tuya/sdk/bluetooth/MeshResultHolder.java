/*
 * Mutable holder pairing a result code with one of two type tags and an untyped payload.
 */
package com.tuya.sdk.bluetooth;

public class MeshResultHolder {

    public final static int TYPE_FIRST = 0;
    public final static int TYPE_SECOND = 1;

    public int code = 0;
    public int type = TYPE_FIRST;
    /**
     * Starts null and is filled only by setPayload, so callers must cast it back to the type they
     * stored.
     */
    public Object payload;


    public MeshResultHolder(int code, int type) {
        this.code = code;
        this.type = type;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }
}
