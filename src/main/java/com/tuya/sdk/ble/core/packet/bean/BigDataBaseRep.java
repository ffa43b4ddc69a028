/*
 * Shared header fields and status codes for big-data reply parsers; each subclass reads version
 * first and accepts only zero.
 */
package com.tuya.sdk.ble.core.packet.bean;

public class BigDataBaseRep extends Reps {

    public static final int DEFAULT_VERSION_V4 = 0x00;

    public int version;

    public int type;

    public final int DATA_VALID_STATUS = 0x00;
    public final int DATA_INVALID_STATUS = 0x01;

    public static final int BULK_INDEX_START = 0x00;

}
