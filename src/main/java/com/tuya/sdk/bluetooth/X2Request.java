/*
 * Builds a device write request whose packets are produced in three steps on each setTimeout.
 * TuyaDataPacket.commandGenerate makes a plain frame from the timeout, ackSn, code, payloadSeed
 * and payloadFlag, TuyaDataPacket.packetData encrypts it with secretKey, securityFlag and
 * randomIv, and Packer.packet turns the result into the packet array. X2RequestBuilder gathers
 * those values, and build copies them through the static setters, tags the request with the device
 * id and makes keyProvider its callback, without building packets. Packets therefore exist only
 * after setTimeout runs, either from WriteWorker.run with a fresh sequence or from reset with the
 * KeyCounter count.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.packet.Packer;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.service.request.XRequest;

/**
 * Request whose payload is encrypted and framed by FrameEncoder; packets are rebuilt on every
 * setTimeout.
 */
public class X2Request extends XRequest{
    /**
     * ackSn, code, payloadSeed and payloadFlag feed only the plain frame; secretKey, randomIv and
     * securityFlag feed only the encryption step.
     */
    public int ackSn;
    public int code;
    public byte[] payloadSeed;
    public int payloadFlag;
    public byte[] secretKey;
    public byte[] randomIv;
    public int securityFlag;
    /**
     * Passed as Packer.packet's last argument; a change made later through either
     * setProtocolVersion form reaches the packets only on the next setTimeout.
     */
    public int protocolVersion = 20;

    @Override
    public void reset() {
        // Unlike X1Request, super.reset() is not called before applying the KeyCounter count.
        setTimeout(KeyCounter.getInstance().getCount(getTag()));
    }

    @Override
    public void setTimeout(int timeout) {
        // The timeout value is written into the header as the frame sequence, so changing it needs
        // a new encryption.
        super.setTimeout(timeout);
        // Every call redoes the whole chain from the plain frame, so all fields changed since the
        // last call are picked up together.
        byte[] frame = TuyaDataPacket.commandGenerate(timeout, ackSn, code, payloadSeed, payloadFlag);
        // A missing IV is generated once and kept, so later rebuilds reuse the same IV.
        if (randomIv == null) {
            randomIv = TuyaDataPacket.randomIv();
        }
        // The whole encrypted array goes to Packer.packet, with crypted.length passed alongside
        // it.
        byte[] crypted = TuyaDataPacket.packetData(secretKey, securityFlag, randomIv, frame);
        // Frame type 2 with protocolVersion, 20 unless set by the builder.
        byte[][] packets = Packer.packet(2, crypted, crypted.length, protocolVersion);
        // Replaces the packets from any earlier call; WriteWorker reads them through getPackets
        // right after calling setTimeout.
        setPackets(packets);
    }

    @Override public String toString() {
        // ack_sn shows ackSn, and code is printed twice, as the number and as its FunctionCode
        // name.
        return "X2Request@" + hashCode() + "{" +
                "ack_sn=" + ackSn +
                ", code=" + code +
                ", code=" + FunctionCode.getFunctionName(code) +
                ", securityFlag=" + securityFlag +
                '}';
    }

    public static int setAckSn(X2Request instance, int ackSn) {
        instance.ackSn = ackSn;
        return instance.ackSn;
    }

    public static int setCode(X2Request instance, int code) {
        instance.code = code;
        return instance.code;
    }

    public static byte[] setPayloadSeed(X2Request instance, byte[] payloadSeed) {
        instance.payloadSeed = payloadSeed;
        return instance.payloadSeed;
    }

    public static int setPayloadFlag(X2Request instance, int payloadFlag) {
        instance.payloadFlag = payloadFlag;
        return instance.payloadFlag;
    }

    public static byte[] setSecretKey(X2Request instance, byte[] secretKey) {
        instance.secretKey = secretKey;
        return instance.secretKey;
    }

    public static int setSecurityFlag(X2Request instance, int securityFlag) {
        instance.securityFlag = securityFlag;
        return instance.securityFlag;
    }

    public static byte[] setRandomIv(X2Request instance, byte[] randomIv) {
        instance.randomIv = randomIv;
        return instance.randomIv;
    }

    public static int setProtocolVersion(X2Request instance, int protocolVersionCode) {
        instance.protocolVersion = protocolVersionCode;
        return instance.protocolVersion;
    }

    /**
     * Instance form of the static setter above; like it, this only assigns the field and triggers
     * no rebuild.
     */
    public void setProtocolVersion(int protocolVersionCode) {
        this.protocolVersion = protocolVersionCode;
    }

    public static class X2RequestBuilder {
        public int ackSn;
        public int code;
        public byte[] payloadSeed;
        public int payloadFlag;
        public byte[] secretKey;
        public int securityFlag;
        /**
         * May stay null in the builder without breaking packet building.
         */
        public byte[] randomIv;
        public int protocolVersion = 20;
        public CompletionCallback keyProvider;
        public SequenceCounter counter;
        public String deviceId;
        /**
         * ackFlag is stored as the base request's sequence, separate from ackSn in the header.
         */
        public int ackFlag;

        public X2RequestBuilder setAckSn(int ackSn) {
            this.ackSn = ackSn;
            return this;
        }

        public X2RequestBuilder setAckFlag(int ackFlag) {
            this.ackFlag = ackFlag;
            return this;
        }

        public X2RequestBuilder setCode(int code) {
            this.code = code;
            return this;
        }

        public X2RequestBuilder setPayloadSeed(byte[] payloadSeed) {
            this.payloadSeed = payloadSeed;
            return this;
        }

        public X2RequestBuilder setPayloadFlag(int payloadFlag) {
            this.payloadFlag = payloadFlag;
            return this;
        }

        public X2RequestBuilder setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public X2RequestBuilder setSecurityFlag(int securityFlag) {
            this.securityFlag = securityFlag;
            return this;
        }

        public X2RequestBuilder setRandomIv(byte[] randomIv) {
            this.randomIv = randomIv;
            return this;
        }

        public X2RequestBuilder setKeyProvider(CompletionCallback keyProvider) {
            this.keyProvider = keyProvider;
            return this;
        }

        public X2RequestBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public X2RequestBuilder setProtocolVersion(int protocolVersionCode) {
            this.protocolVersion = protocolVersionCode;
            return this;
        }

        /**
         * The builder's counter field is never applied to the request.
         */
        public X2Request build() {
            X2Request request = new X2Request();
            X2Request.setAckSn(request, ackSn);
            X2Request.setCode(request, code);
            X2Request.setPayloadSeed(request, payloadSeed);
            X2Request.setPayloadFlag(request, payloadFlag);
            X2Request.setSecretKey(request, secretKey);
            // The device id tag is the key reset uses to fetch the KeyCounter count.
            request.setTag(deviceId);
            request.setType(code);
            // The inherited sequence is not read anywhere in this class's packet building, which
            // uses the timeout value instead.
            request.setSequence(ackFlag);
            X2Request.setSecurityFlag(request, securityFlag);
            X2Request.setRandomIv(request, randomIv);
            // A builder left at its default passes 20 here, matching the request's own field
            // default.
            X2Request.setProtocolVersion(request, protocolVersion);
            request.setCallback(keyProvider);
            return request;
        }
    }
}
