/*
 * Pairs a dpCode string with a power value, itself kept as a String rather than a number, with
 * plain accessors.
 */
package com.tuya.smart.interior.device.bean;

public class DpPower {
    public String dpCode;
    public String power;

    public String getDpCode() {
        return dpCode;
    }

    public void setDpCode(String dpCode) {
        this.dpCode = dpCode;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }
}
