/*
 * Contract: feed frames one at a time, and obtain the key request bytes.
 */
package com.tuya.sdk.bluetooth;

public interface PacketDecoder {
    byte[] parseDataReceived(byte[] frame);

    byte[] getKeyRequest();
}
