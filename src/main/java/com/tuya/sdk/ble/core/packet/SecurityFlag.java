/*
 * Integer security flags: 0 sends data unencrypted and 1 to 5 select a key;
 * TuyaDataPacket.packetData writes the flag as the packet's first byte.
 */
package com.tuya.sdk.ble.core.packet;

public class SecurityFlag {

    /**
     * no encrypt
     */
    public static final int FLAG_0_NO_ENCRYPT = 0;

    public static final int FLAG_1_KEY1 = 1;

    public static final int FLAG_2_KEY2 = 2;

    public static final int FLAG_3_KEY3 = 3;

    public static final int FLAG_4_KEY4 = 4;

    public static final int FLAG_5_KEY5 = 5;

}
