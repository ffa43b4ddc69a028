/*
 * Sends one byte as the message payload; the cast keeps only the low eight bits, so a value of
 * 0x1FF is sent as 0xFF.
 */
package com.tuya.sdk.bluetooth;

public class ByteValueAction extends ProxyMessageAction {

    public static final int TYPE_CONFIG = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_CONTROL = 0;

    public int value;

    public ByteValueAction(int value) {
        this.value = value;
    }


    @Override
    public byte[] getNonce() {
        return new byte[]{(byte) value};
    }

    @Override
    public int getPduType() {
        // TYPE_CONTROL and TYPE_CONFIG are both 0, so either name gives the same PDU type.
        return TYPE_CONTROL;
    }
}
