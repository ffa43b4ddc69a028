/*
 * Mutable holder pairing a name with a list of DpPower entries; the getters and setters only read
 * and write the public fields.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.interior.device.bean.DpPower;

import java.util.List;

public class PowerGroupBean {

    public String name;

    public List<DpPower> powers;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DpPower> getPowers() {
        return powers;
    }

    public void setPowers(List<DpPower> powers) {
        this.powers = powers;
    }
}
