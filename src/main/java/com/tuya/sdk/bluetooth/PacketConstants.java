/*
 * Three named integer codes, 1, 3 and 4, kept as shared constants.
 */
package com.tuya.sdk.bluetooth;

public class PacketConstants {
    public static final int CODE_ONE = 1;
    public static final int CODE_THREE = 3;
    public static final int CODE_FOUR = 4;
}
