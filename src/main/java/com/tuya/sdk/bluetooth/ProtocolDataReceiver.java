/*
 * Lets BleCommandHandler.getPacket choose Ret.parse's input from the first byte of each
 * reassembled payload.
 */
package com.tuya.sdk.bluetooth;

public class ProtocolDataReceiver extends AbstractDataReceiver {

    public BleCommandHandler provider;

    public ProtocolDataReceiver(BleCommandHandler provider) {
        this.provider = provider;
    }

    @Override
    public byte[] getFrame(int firstByte) {
        return provider.getPacket(firstByte);
    }
}
