/*
 * Mutable holder pairing a MAC and UUID with a length and a byte array.
 */
package com.tuya.sdk.bluetooth;

public class BleRawData {


    public String mac;
    public String uuid;
    public int length;
    public byte[] data;
}
