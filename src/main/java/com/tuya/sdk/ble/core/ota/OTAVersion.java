/*
 * Integer codes naming OTA protocol versions; the second and third are 0x03 and 0x04.
 */
package com.tuya.sdk.ble.core.ota;

public class OTAVersion {

    public static final int VERSION_1 = 0x01;

    public static final int VERSION_2 = 0x03;

    public static final int VERSION_3 = 0x04;

}
