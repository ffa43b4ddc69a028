/*
 * Mutable holder of three strings: key, name and value. They are exposed as public fields and
 * through getters and setters that only read and write them.
 */
package com.tuya.sdk.lighting_sdk;

public class KeyValueBean {

    public String key;
    public String name;
    public String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
