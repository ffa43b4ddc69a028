package com.tuya.smart.android.blemesh.bean;

/**
 * A classic mesh message that dps become: its opcode and parameter bytes.
 */
public class DpsParseBean {

    private byte opCode;
    /**
     * params is kept as given, not copied, so changing the array changes this bean.
     */
    private byte[] params;

    public byte getOpCode() {
        return opCode;
    }

    public void setOpCode(byte opCode) {
        this.opCode = opCode;
    }

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }
}
