/*
 * Holds ten int constants, 0x100 through 0x109, each named after its own hex value; nothing here
 * gives them a meaning.
 */
package com.tuya.sdk.bluetooth;

public class BleCodes {
    public static final int VALUE_0x100 = 0x100;
    public static final int VALUE_0x101 = 0x101;
    public static final int VALUE_0x102 = 0x102;
    public static final int VALUE_0x103 = 0x103;
    public static final int VALUE_0x104 = 0x104;
    public static final int VALUE_0x105 = 0x105;
    public static final int VALUE_0x106 = 0x106;
    public static final int VALUE_0x107 = 0x107;
    public static final int VALUE_0x108 = 0x108;
    public static final int VALUE_0x109 = 0x109;
}
