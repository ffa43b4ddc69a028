/*
 * Public-field scan setting: an on/off flag, off by default, plus a string value.
 */
package com.tuya.sdk.bluetooth;

public class ScanConfigBean {
    public boolean enabled = false;
    public String value;
}
