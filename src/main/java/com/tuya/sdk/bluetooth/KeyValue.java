/*
 * Immutable key/value string pair; the constructor takes the key first.
 */
package com.tuya.sdk.bluetooth;

public class KeyValue {
    public final String value;
    public final String key;


    public KeyValue(String key, String value) {
        this.value = value;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
