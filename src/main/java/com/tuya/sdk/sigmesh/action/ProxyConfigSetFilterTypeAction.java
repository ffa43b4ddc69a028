/*
 * Builds the one-byte parameter of the proxy configuration message, opcode 0x00, that sets the
 * proxy filter type.
 */
package com.tuya.sdk.sigmesh.action;

/**
 * 过滤规则， 1：黑名单，0：白名单
 */
public class  ProxyConfigSetFilterTypeAction extends ProxyConfigMessageAction {

    private static final int OP_CODE = 0x00;

    public final static int WHITE_LIST_FILTER = 0x00;

    public final static int BLACK_LIST_FILTER = 0x01;

    private int filterType;

    public ProxyConfigSetFilterTypeAction(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public byte[] assembleMessageParameters() {
        // No range check is made, so only the low 8 bits of filterType are sent.
        return new byte[]{(byte) filterType};
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

}
