/*
 * Holds the string names of the three connection states and three integer state codes, 10 through
 * 12.
 */
package com.tuya.sdk.bluetooth;

public class ConnectState {

    public static final String STATE_CONNECT_BREAK = "CONNECT_BREAK";
    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final int STATE_CODE_10 = 0x0a;
    public static final int STATE_CODE_11 = 0x0b;
    public static final int STATE_CODE_12 = 0x0c;
}
