/*
 * Splits the parameter bytes of a Provisioning Capabilities PDU into fixed fields once, in the
 * constructor, and keeps the raw bytes alongside for callers that need them unchanged.
 */
package com.tuya.sdk.sigmesh.bean;

/**
 * The Provisioning Capabilities PDU of a device (Mesh Profile 5.4.1.2).
 */
public class ProvisioningCapabilities {

    private final byte[] rawCapabilities;
    private final int numberOfElements;
    private final int supportedAlgorithm;
    private final int publicKeyType;
    private final int staticOOBType;
    private final int outputOOBSize;
    private final short outputOOBAction;
    private final int inputOOBSize;
    private final short inputOOBAction;

    /** The 11 parameter bytes of the PDU (after its type byte). */
    public ProvisioningCapabilities(byte[] parameters) {
        // The array is kept as given, not copied; fewer than 11 bytes makes one of the reads below
        // throw ArrayIndexOutOfBoundsException.
        this.rawCapabilities = parameters;
        this.numberOfElements = parameters[0] & 0xFF;
        // Two-byte fields are big-endian: bytes 0x00, 0x01 give 1.
        this.supportedAlgorithm = ((parameters[1] & 0xFF) << 8) | (parameters[2] & 0xFF);
        this.publicKeyType = parameters[3] & 0xFF;
        this.staticOOBType = parameters[4] & 0xFF;
        this.outputOOBSize = parameters[5] & 0xFF;
        // Stored as a short, so an action mask with its top bit set, such as 0x80 0x00, reads back
        // negative (-32768); mask it with 0xFFFF to get the unsigned value.
        this.outputOOBAction = (short) (((parameters[6] & 0xFF) << 8) | (parameters[7] & 0xFF));
        this.inputOOBSize = parameters[8] & 0xFF;
        this.inputOOBAction = (short) (((parameters[9] & 0xFF) << 8) | (parameters[10] & 0xFF));
    }

    public byte[] getRawCapabilities() {
        return rawCapabilities;
    }

    public int getNumberOfElements() {
        return numberOfElements;
    }

    public int getSupportedAlgorithm() {
        return supportedAlgorithm;
    }

    public int getPublicKeyType() {
        return publicKeyType;
    }

    public int getStaticOOBType() {
        return staticOOBType;
    }

    public int getOutputOOBSize() {
        return outputOOBSize;
    }

    public short getOutputOOBAction() {
        return outputOOBAction;
    }

    public int getInputOOBSize() {
        return inputOOBSize;
    }

    public short getInputOOBAction() {
        return inputOOBAction;
    }
}
