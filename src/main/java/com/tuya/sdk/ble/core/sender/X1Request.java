/*
 * Holds the fields of a V1 request until SendWorkerThread calls pack with the current serial
 * number. At that point TuyaDataPacket.commandV1Generate turns code, input, key, IV and security
 * flag into the frames the worker writes.
 */
package com.tuya.sdk.ble.core.sender;

import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.utils.DataParser;

/**
 * V1 协议的请求
 */
public class X1Request extends XRequest {
    private int code;
    private byte[] input;
    private int inputLength;
    private byte[] secretKey;
    private int securityFlag;
    private byte[] iv;

    @Override
    public void pack(int sn) {
        // The base pack does nothing; frames are rebuilt from the stored fields on each call, so
        // the serial number passed in is the one used.
        super.pack(sn);
        byte[][] packet = TuyaDataPacket.commandV1Generate(securityFlag, secretKey, iv, sn, code, input, inputLength);
        setCommand(packet);
    }



    @Override
    public String toString() {
        return "X1Request@" + hashCode() + "{" +
                "code=" + code +
                ", code=" + Coder.getString(code) +
                ", securityFlag=" + securityFlag +
                ", input=" + DataParser.bytesToString(input) +
                '}';
    }

    /**
     * Collects fields through chained setters; any field not set stays zero or null.
     */
    public static class Builder {
        private int code;
        private byte[] input;
        private int inputLength;
        private byte[] secretKey;
        private int securityFlag;
        private byte[] iv;
        private XResponse xResponse;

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
         * Copies each field, arrays by reference rather than by content, into a new X1Request and
         * attaches the response callback.
         */
        public X1Request builder() {
            X1Request x1Request = new X1Request();
            x1Request.code = code;
            x1Request.input = input;
            x1Request.inputLength = inputLength;
            x1Request.secretKey = secretKey;
            x1Request.securityFlag = securityFlag;
            x1Request.iv = iv;
            x1Request.setResponse(xResponse);
            return x1Request;
        }
    }
}
