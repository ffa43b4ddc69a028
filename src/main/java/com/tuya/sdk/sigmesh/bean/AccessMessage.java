package com.tuya.sdk.sigmesh.bean;

/**
 * An access-layer message: opcode and parameters, the access PDU they make and the encrypted upper
 * transport PDU.
 */
public class AccessMessage extends Message {

    private byte[] accessPdu;
    private byte[] upperTransportPdu;

    public AccessMessage() {
        // CTL 0 marks an access message in the network header.
        this.ctl = 0;
    }

    public byte[] getAccessPdu() {
        return accessPdu;
    }

    public void setAccessPdu(byte[] accessPdu) {
        this.accessPdu = accessPdu;
    }

    public byte[] getUpperTransportPdu() {
        return upperTransportPdu;
    }

    public void setUpperTransportPdu(byte[] upperTransportPdu) {
        this.upperTransportPdu = upperTransportPdu;
    }
}
