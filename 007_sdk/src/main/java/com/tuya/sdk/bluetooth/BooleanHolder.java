/*
 * Mutable holder for one boolean, readable through the public field or getValue.
 */
package com.tuya.sdk.bluetooth;

public class BooleanHolder {
    public boolean value;

    public BooleanHolder(boolean val)
    {
        value = val;
    }

    public boolean getValue()
    {
        return value;
    }
}
