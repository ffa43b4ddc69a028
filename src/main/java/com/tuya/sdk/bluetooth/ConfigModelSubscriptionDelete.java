/*
 * Builds the configuration message that removes one subscription address from a model on a given
 * element. The constructor checks that both addresses are two bytes long and throws
 * IllegalArgumentException if not. getParameters then emits a 6-byte payload for a model ID that
 * fits a signed short and an 8-byte payload for any other ID, writing every field in little-endian
 * order.
 */
package com.tuya.sdk.bluetooth;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Message for removing a subscription address from a given model.
 */
public final class ConfigModelSubscriptionDelete extends ConfigMessage {

    public static final String ACTION_NAME = "ConfigModelSubscriptionDeleteAction";
    public static final int OPCODE = 0x801C; //32796
    public static final int ADDRESS_PAYLOAD_SHORT_LEN = 6;
    public static final int ADDRESS_PAYLOAD_LONG_LEN = 8;
    public final byte[] elementAddress;
    public final int modelId;
    public final byte[] subscriptionAddress;

    /**
     * Used to construct a subscription delete message
     *
     * @param elementAddress      Unicast address of the element that holds the model.
     * @param subscriptionAddress group address or virtual address
     * @param modelIdentifier     model identifier
     */
    public ConfigModelSubscriptionDelete(@NonNull final byte[] elementAddress,
                                         @NonNull final byte[] subscriptionAddress, int modelIdentifier)
            throws IllegalArgumentException {
        super();
        if (elementAddress.length != 2) {
            throw new IllegalArgumentException("Element address must be 2 bytes");
        }
        this.elementAddress = elementAddress;
        this.modelId = modelIdentifier;
        if (subscriptionAddress.length != 2) {
            throw new IllegalArgumentException("Subscription address must be 2 bytes");
        }
        this.subscriptionAddress = subscriptionAddress;
        // Builds the payload once at construction, but the result is not stored, so getParameters
        // builds it again on each call.
        getParameters();
    }

    @Override
    public int getOpcode() {
        return OPCODE;
    }

    @Override
    public int getResponseOpcode() {
        return 0x801F;
    }

    @Override
    public byte[] getParameters() {
        // The test is signed, so an ID from 0x8000 to 0xFFFF, such as 0x8000 (32768), takes the
        // 8-byte path, while a negative ID down to -32768 takes the 6-byte path.
        if (modelId < Short.MIN_VALUE || modelId > Short.MAX_VALUE) {
            final ByteBuffer paramsBufForVendorModel =
                    ByteBuffer.allocate(ADDRESS_PAYLOAD_LONG_LEN).order(ByteOrder.LITTLE_ENDIAN);
            // Addresses arrive with the most significant byte first and are reversed here, so
            // element {0x00,0x02} is written as 0x02, 0x00.
            paramsBufForVendorModel.put(elementAddress[1]);
            paramsBufForVendorModel.put(elementAddress[0]);
            paramsBufForVendorModel.put(subscriptionAddress[1]);
            paramsBufForVendorModel.put(subscriptionAddress[0]);

            // Example: modelId 0x00591234 splits into 0x00, 0x59, 0x12, 0x34 and is written as
            // 0x59, 0x00, 0x34, 0x12, with the upper 16-bit half first and each half low byte
            // first.
            final byte[] vendorModelIdBytes = new byte[4];
            vendorModelIdBytes[0] = (byte) ((modelId >> 24) & 0x000000FF);
            vendorModelIdBytes[1] = (byte) ((modelId >> 16) & 0x000000FF);
            vendorModelIdBytes[2] = (byte) ((modelId >> 8) & 0x000000FF);
            vendorModelIdBytes[3] = (byte) (modelId & 0x000000FF);

            // Data is sent as little endian hence bytes are swapped.
            paramsBufForVendorModel.put(vendorModelIdBytes[1]);
            paramsBufForVendorModel.put(vendorModelIdBytes[0]);
            paramsBufForVendorModel.put(vendorModelIdBytes[3]);
            paramsBufForVendorModel.put(vendorModelIdBytes[2]);
            return paramsBufForVendorModel.array();
        } else {
            final ByteBuffer paramsBufForSigModel =
                    ByteBuffer.allocate(ADDRESS_PAYLOAD_SHORT_LEN).order(ByteOrder.LITTLE_ENDIAN);
            paramsBufForSigModel.put(elementAddress[1]);
            paramsBufForSigModel.put(elementAddress[0]);
            paramsBufForSigModel.put(subscriptionAddress[1]);
            paramsBufForSigModel.put(subscriptionAddress[0]);
            // putShort follows the buffer's little-endian order, so model 0x1000 becomes 0x00,
            // 0x10.
            paramsBufForSigModel.putShort((short) modelId);
            return paramsBufForSigModel.array();
        }
    }
}
