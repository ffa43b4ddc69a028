package com.tuya.sdk.bluetooth;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the payload of a model publication set message. The payload is 11 bytes for a model id
 * that fits in 16 signed bits, and 13 bytes otherwise.
 */
public class ConfigModelPublication extends ConfigMessage {

    public static final int SHORT_PAYLOAD_LENGTH = 11;
    public static final int LONG_PAYLOAD_LENGTH = 13;
    public static final int OPCODE_LENGTH = 3;
    public static final String ACTION_NAME = "ConfigModelPublicationAction";

    public final byte[] elementAddress;
    public final byte[] publishAddress;
    public final int appKeyIndex;
    public final boolean credentialFlag;
    public final int publishTtl;
    public final int publishPeriod;
    public final int publishResolution;
    public final int retransmitCount;
    public final int retransmitIntervalSteps;
    public final int modelId;

    /**
     * Constructs a ConfigModelPublication message
     *
     * @param elementAddress          Element address, 2 bytes
     * @param publishAddress          Publish address, 2 bytes
     * @param appKeyIndex             Index of the application key
     * @param credentialFlag          Credential flag
     * @param publishTtl              Publish TTL
     * @param publishPeriod           Publish period
     * @param publishResolution       Publish period resolution
     * @param publishRetransmitCount  Number of retransmissions for publishing
     * @param publishRetransmitSteps  Interval steps between retransmissions
     * @param modelId                 Model id
     * @throws IllegalArgumentException Invalid element address or publish address
     */
    public ConfigModelPublication(@NonNull byte[] elementAddress, @NonNull byte[] publishAddress, int appKeyIndex,
                           boolean credentialFlag, int publishTtl, int publishPeriod,
                           int publishResolution, int publishRetransmitCount, int publishRetransmitSteps,
                           int modelId) throws IllegalArgumentException {
        super();
        // Both addresses must be exactly 2 bytes, because the encoder reads indexes 0 and 1
        // without further checks.
        if (elementAddress.length != 2) {
            throw new IllegalArgumentException("Element address must be 2 bytes");
        } else {
            this.elementAddress = elementAddress;
        }
        if (publishAddress.length != 2) {
            throw new IllegalArgumentException("Publish address must be 2 bytes");
        } else {
            this.publishAddress = publishAddress;
        }
        this.credentialFlag = credentialFlag;
        this.publishTtl = publishTtl;
        this.publishPeriod = publishPeriod;
        this.publishResolution = publishResolution;
        this.retransmitCount = publishRetransmitCount;
        this.retransmitIntervalSteps = publishRetransmitSteps;
        this.modelId = modelId;
        this.appKeyIndex = appKeyIndex;
    }

    public int getOpcodeLength() {
        return OPCODE_LENGTH;
    }

    @Override
    public byte[] getParameters() {
        final byte[] appKeyIndexBytes = ByteUtils7.intToBytes(this.appKeyIndex);
        // Only byte 0 of the key index bytes feeds the upper nibble here, and byte 1 is written as
        // its own octet. The credential flag is kept in bit 4.
        final int octet5 = (appKeyIndexBytes[0] << 4) | (credentialFlag ? 1 << 4 : 0);
        // Count goes to the top three bits and steps to the low five. The count is not masked, so
        // a count above 7 shifts past bit 7 and is cut off by the byte cast.
        final int retransmit = (retransmitCount << 5) | (retransmitIntervalSteps & 0x1F);
        // A model id outside the signed 16-bit range cannot survive the short cast below, so it
        // takes the 4-byte long form. For example, 0x00011000 gives 01 00 00 10.
        if (modelId < -32768 || modelId > 32767) {
            final ByteBuffer bufferLong = ByteBuffer.allocate(LONG_PAYLOAD_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            // The addresses are given high byte first and written low byte first, so each pair is
            // swapped.
            bufferLong.put(elementAddress[1]);
            bufferLong.put(elementAddress[0]);
            bufferLong.put(publishAddress[1]);
            bufferLong.put(publishAddress[0]);
            bufferLong.put(appKeyIndexBytes[1]);
            bufferLong.put((byte) octet5);  // (AI << 4) | CRED
            bufferLong.put((byte) publishTtl);
            // Like the short form, the long form puts resolution in the top bits and period in the
            // low bits.
            bufferLong.put((byte) ((publishResolution << 6) | publishPeriod));
            bufferLong.put((byte) retransmit);
            // big-endian bytes of the model id, written as two byte-swapped halves
            final byte[] modelIdInByte = new byte[4];
            modelIdInByte[0] = (byte) ((modelId >> 24) & 0xFF);
            modelIdInByte[1] = (byte) ((modelId >> 16) & 0xFF);
            modelIdInByte[2] = (byte) ((modelId >> 8) & 0xFF);
            modelIdInByte[3] = (byte) (modelId & 0xFF);
            bufferLong.put(modelIdInByte[1]);
            bufferLong.put(modelIdInByte[0]);
            bufferLong.put(modelIdInByte[3]);
            bufferLong.put(modelIdInByte[2]);
            return bufferLong.array();
        }
        final ByteBuffer bufferShort = ByteBuffer.allocate(SHORT_PAYLOAD_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        bufferShort.put(elementAddress[1]);
        bufferShort.put(elementAddress[0]);
        bufferShort.put(publishAddress[1]);
        bufferShort.put(publishAddress[0]);
        bufferShort.put(appKeyIndexBytes[1]);
        bufferShort.put((byte) octet5);  // (AI << 4) | CRED
        bufferShort.put((byte) publishTtl);
        bufferShort.put((byte) ((publishResolution << 6) | publishPeriod));
        bufferShort.put((byte) retransmit);
        // The buffer is little-endian, so an id of 0x1000 is written as 00 10.
        bufferShort.putShort((short) modelId);
        return bufferShort.array();
    }

    @Override
    public int getOpcode() {
        // Config Model Publication Set; the node answers with the Status (0x8019).
        return 0x03;
    }

    @Override
    public int getResponseOpcode() {
        return 0x8019;
    }

    public byte[] getElementAddress() {
        return elementAddress;
    }

    public byte[] getPublishAddress() {
        return publishAddress;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public boolean getCredentialFlag() {
        return credentialFlag;
    }

    public int getPublishTtl() {
        return publishTtl;
    }

    public int getPublishPeriod() {
        return publishPeriod;
    }

    public int getPublishResolution() {
        return publishResolution;
    }

    public int getRetransmitCount() {
        return retransmitCount;
    }

    public int getRetransmitIntervalSteps() {
        return retransmitIntervalSteps;
    }

    public int getModelId() {
        return modelId;
    }
}
