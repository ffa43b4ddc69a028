package com.tuya.sdk.ble.core.packet.v1;

/**
 * Receives framed BLE responses one frame at a time and rebuilds the full payload.
 */
public interface IV1ResponseReceiver {

    byte[] getSessionKey();

    byte[] parseDataReceived(byte[] receive);

}
