/*
 * Immutable triple of id, name and value strings, each exposed by a getter.
 */
package com.tuya.sdk.bluetooth;

public class DeviceInfoEvent {

    public final String id;
    public final String name;
    public final String value;


    /**
     * The parameter name fills id, value fills name and detail fills value.
     */
    public DeviceInfoEvent(String name, String value, String detail) {
        this.id = name;
        this.name = value;
        this.value = detail;

    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
