package com.tuya.sdk.bluetooth;

/**
 * A firmware upgrade handed to a protocol delegate: the image, its type (0 the module, 1 the MCU)
 * and its file info (the product id the file header carries).
 */
public class OtaParam {
    /**
     * The image is kept by reference; no copy is made here.
     */
    public byte[] firmware;
    public int type;
    public String fileInfo;
}
