/*
 * Mutable holder of an area's name, its id and a list of KeyValueBean device entries; the getters
 * and setters only read and write the public fields.
 */
package com.tuya.sdk.lighting_sdk;

import java.util.List;

public class AreaEnergyBean {

    public String name;
    public List<KeyValueBean> devices;
    public long id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<KeyValueBean> getDevices() {
        return devices;
    }

    public void setDevices(List<KeyValueBean> devices) {
        this.devices = devices;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
