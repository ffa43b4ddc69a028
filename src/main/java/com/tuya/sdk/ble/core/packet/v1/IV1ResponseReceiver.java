/*
 * Declares frame receivers that reassemble responses and answer key requests with their session
 * key.
 */
package com.tuya.sdk.ble.core.packet.v1;

import com.tuya.sdk.bluetooth.PacketDecoder;

public interface IV1ResponseReceiver extends PacketDecoder {

    byte[] getSessionKey();

    byte[] parseDataReceived(byte[] receive);

    @Override
    default byte[] getKeyRequest() {
        return getSessionKey();
    }
}
