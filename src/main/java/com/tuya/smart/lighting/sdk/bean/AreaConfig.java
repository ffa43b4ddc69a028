/*
 * Holds one int id for an area config, and ILightingProjectConfig looks configs up by that id.
 */
package com.tuya.smart.lighting.sdk.bean;

public class AreaConfig {
    public int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
