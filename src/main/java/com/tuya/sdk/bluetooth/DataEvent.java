/*
 * Immutable pair of a tag and a byte payload; the array is kept and returned as given, not copied.
 */
package com.tuya.sdk.bluetooth;

public class DataEvent {
    public final String tag;
    public final byte[] data;

    public DataEvent(String tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getTag() {
        return tag;
    }

}
