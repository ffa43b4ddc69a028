/*
 * Shared connection-state labels and link-status codes; OpenBleManager treats only
 * LINK_STATUS_ONLINE (12) as locally online.
 */
package com.tuya.sdk.ble.core;

public class ConnectConstant {

    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_CONNECT_BREAK = "CONNECT_BREAK";

    public static final int LINK_STATUS_OFFLINE = 10;
    public static final int LINK_STATUS_LINKING = 11;
    public static final int LINK_STATUS_ONLINE = 12;
}
