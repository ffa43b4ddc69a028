/*
 * Holds a request that is built in three steps when SendWorkerThread packs it.
 * TuyaDataPacket.commandGenerate lays out the serial number, ack_sn, code and input, and
 * TuyaDataPacket.packetData encrypts that with the secret key, security flag and IV. Packer.packet
 * then splits the result into the frames the worker writes one by one.
 */
package com.tuya.sdk.ble.core.sender;

import com.tuya.sdk.ble.core.packet.Packer;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;

/**
 * 分包下发
 */
public class X2Request extends XRequest {
    private int ack_sn;
    private int code;
    private byte[] input;
    private int inputLength;
    private byte[] secretKey;
    private int securityFlag;
    private byte[] iv;


    @Override
    public void pack(int sn) {
        super.pack(sn);
        // pack
        byte[] raw = TuyaDataPacket.commandGenerate(sn, ack_sn, code, input, inputLength);
        // Without a caller-supplied IV, a random one is drawn and kept in the field, so packing
        // the same request again reuses that IV.
        if (iv == null) {
            iv = TuyaDataPacket.randomIv();
        }
        // encrypt
        byte[] command = TuyaDataPacket.packetData(secretKey, securityFlag, iv, raw);
        // split
        byte[][] packet = Packer.packet(2, command, command.length);
        setCommand(packet);
    }

    @Override
    public String toString() {
        return "X2Request@" + hashCode() + "{" +
                "ack_sn=" + ack_sn +
                ", code=" + code +
                ", code=" + Coder.getString(code) +
                ", securityFlag=" + securityFlag +
                '}';
    }

    /**
     * Chained setters; every field not set stays zero or null, and a null IV makes pack draw a
     * random one.
     */
    public static class Builder {
        private int ack_sn;
        private int code;
        private byte[] input;
        private int inputLength;
        private byte[] secretKey;
        private int securityFlag;
        private byte[] iv;
        private XResponse xResponse;
        private SnAck snAck;

        public Builder setAck_sn(int ack_sn) {
            this.ack_sn = ack_sn;
            return this;
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }


        public Builder setInput(byte[] input) {
            this.input = input;
            return this;
        }

        public Builder setInputLength(int inputLength) {
            this.inputLength = inputLength;
            return this;
        }

        public Builder setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setSecurityFlag(int securityFlag) {
            this.securityFlag = securityFlag;
            return this;
        }

        public Builder setIv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public Builder setXResponse(XResponse xResponse) {
            this.xResponse = xResponse;
            return this;
        }

        /**
         * Copies the builder's fields, arrays by reference, into a new request and attaches the
         * response callback.
         */
        public X2Request builder() {
            X2Request x2Request = new X2Request();
            x2Request.ack_sn = ack_sn;
            x2Request.code = code;
            x2Request.input = input;
            x2Request.inputLength = inputLength;
            x2Request.secretKey = secretKey;
            x2Request.securityFlag = securityFlag;
            x2Request.iv = iv;
            x2Request.setResponse(xResponse);
            return x2Request;
        }
    }
}
