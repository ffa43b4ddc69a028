package com.tuya.sdk.bluetooth;

/**
 * A firmware upgrade handed to a protocol delegate: the image and its file info (the product id
 * the v2 file header carries).
 */
public class OtaParam {
    public byte[] firmware;
    public String fileInfo;
}
