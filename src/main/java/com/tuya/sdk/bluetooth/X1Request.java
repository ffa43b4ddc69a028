/*
 * Builds a device write request whose packets come from TuyaDataPacket.commandV1Generate, which
 * takes the code, input, secretKey, randomIv, securityFlag and sequence2 fields plus the timeout
 * value. X1RequestBuilder gathers those values, and build copies them in through the static
 * setters without building any packets. Packets exist only after setTimeout runs, either from
 * WriteWorker.run, which passes a fresh sequence before calling getPackets, or from reset with the
 * KeyCounter count for the tag. Every generator input must therefore be set before that first
 * call, and a field changed later reaches the packets only after another setTimeout.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.service.request.XRequest;

/**
 * Request whose packets are built by ByteUtils2.buildX1Packets and rebuilt whenever the timeout
 * value changes.
 */
public class X1Request extends XRequest{
    public int code;
    public byte[] secretKey;
    public int securityFlag;
    /**
     * sequence2 is a generator input of its own, separate from the timeout value that setTimeout
     * also passes, and it is where the builder's sequence ends up.
     */
    public int sequence2;
    public byte[] randomIv;
    public byte[] input;

    @Override
    public void reset() {
        super.reset();
        // Reuses the per-tag count from KeyCounter, which also rebuilds the packets.
        setTimeout(KeyCounter.getInstance().getCount(getTag()));
    }

    @Override
    public void setTimeout(int timeout) {
        // The base timeout is stored before the packets are regenerated, and each call replaces
        // whatever packets an earlier call set.
        super.setTimeout(timeout);
        // randomIv is passed as stored; unlike X2Request, a null IV is not filled in here.
        byte[][] packets = TuyaDataPacket.commandV1Generate(securityFlag, secretKey, randomIv, timeout, code, input, sequence2);
        setPackets(packets);
    }

    @Override public String toString() {
        // code is printed twice, first as the number and then as its FunctionCode name.
        return "X1Request@" + hashCode() + "{" +
                "code=" + code +
                ", code=" + FunctionCode.getFunctionName(code) +
                ", securityFlag=" + securityFlag +
                ", input=" + HexUtils.toHex(input) +
                '}';
    }

    /**
     * Static setters assign and return the stored value for call-site chaining.
     */
    public static int setCode(X1Request instance, int code) {
        instance.code = code;
        return instance.code;
    }

    public static byte[] setInput(X1Request instance, byte[] input) {
        instance.input = input;
        return instance.input;
    }

    public static int setSequence(X1Request instance, int sequence) {
        instance.sequence2 = sequence;
        return instance.sequence2;
    }

    public static byte[] setSecretKey(X1Request instance, byte[] secretKey) {
        instance.secretKey = secretKey;
        return instance.secretKey;
    }

    public static int setSecurityFlag(X1Request instance, int securityFlag) {
        instance.securityFlag = securityFlag;
        return instance.securityFlag;
    }

    public static byte[] setRandomIv(X1Request instance, byte[] randomIv) {
        instance.randomIv = randomIv;
        return instance.randomIv;
    }

    public static class X1RequestBuilder {
        public int code;

        public byte[] secretKey;
        public int securityFlag;
        public int sequence;
        public byte[] randomIv;
        public byte[] input;
        public String deviceId;
        public CompletionCallback keyProvider;

        public X1RequestBuilder setCode(int code) {
            this.code = code;
            return this;
        }

        public X1RequestBuilder setInput(byte[] input) {
            this.input = input;
            return this;
        }

        public X1RequestBuilder setSequence(int sequence) {
            this.sequence = sequence;
            return this;
        }

        public X1RequestBuilder setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public X1RequestBuilder setSecurityFlag(int securityFlag) {
            this.securityFlag = securityFlag;
            return this;
        }

        public X1RequestBuilder setRandomIv(byte[] randomIv) {
            this.randomIv = randomIv;
            return this;
        }

        public X1RequestBuilder setKeyProvider(CompletionCallback keyProvider) {
            this.keyProvider = keyProvider;
            return this;
        }

        public X1RequestBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * The tag must be the device id because reset looks up KeyCounter by tag; keyProvider
         * becomes the request callback.
         */
        public X1Request build() {
            X1Request request = new X1Request();
            X1Request.setCode(request, code);
            X1Request.setInput(request, input);
            request.setTag(deviceId);
            request.setType(code);
            // The builder's sequence goes to sequence2 rather than to the inherited setSequence
            // that X2RequestBuilder uses for ackFlag.
            X1Request.setSequence(request, sequence);
            X1Request.setSecretKey(request, secretKey);
            X1Request.setSecurityFlag(request, securityFlag);
            X1Request.setRandomIv(request, randomIv);
            request.setCallback(keyProvider);
            return request;
        }
    }
}
