/*
 * Builds the parameters of a config request asking which subscriptions a vendor model on one
 * element has. The element address and the 32-bit model id are written with the bytes of each
 * 16-bit half swapped, six bytes in all, and the request goes out through
 * ConfigMessageAction.executeSend with the reply checked against 0x802C.
 */
package com.tuya.sdk.sigmesh.action;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigVendorModelSubscriptionGetAction extends ConfigMessageAction {

        private static final String TAG = ConfigVendorModelSubscriptionGetAction.class.getSimpleName();

        private static final int OP_CODE = 0x802B;

        private static final int SIG_MODEL_APP_KEY_BIND_PARAMS_LENGTH = 6;
        private static final int VENDOR_MODEL_APP_KEY_BIND_PARAMS_LENGTH = 8;

        private final byte[] mElementAddress;
        private final int mModelIdentifier;

        public ConfigVendorModelSubscriptionGetAction(final byte[] elementAddress,
                                                     final int modelIdentifier) throws IllegalArgumentException {
            super();

            // A null address throws NullPointerException here rather than
            // IllegalArgumentException.
            if (elementAddress.length != 2) {
                throw new IllegalArgumentException("Element address must be 2 bytes");
            }

            this.mElementAddress = elementAddress;
            this.mModelIdentifier = modelIdentifier;

            assembleMessageParameters();
        }

        @Override
        public byte[] assembleMessageParameters() {
            final ByteBuffer paramsBuffer =  ByteBuffer.allocate(SIG_MODEL_APP_KEY_BIND_PARAMS_LENGTH).order(ByteOrder.LITTLE_ENDIAN);

            // The address arrives high byte first and is written low byte first: {0x00, 0x05} goes
            // out as 05 00.
            paramsBuffer.put(mElementAddress[1]);
            paramsBuffer.put(mElementAddress[0]);

            //兼容sig 0000开头的modelid
            byte[] modelIdentifierBytes = new byte[]{
                    (byte) ((mModelIdentifier >> 24) & 0xFF),
                    (byte) ((mModelIdentifier >> 16) & 0xFF),
                    (byte) ((mModelIdentifier >> 8) & 0xFF),
                    (byte) (mModelIdentifier & 0xFF)
            };

            // Each half is written low byte first, upper half first: 0x12340001 splits into 12 34
            // 00 01 and goes out as 34 12 01 00.
            paramsBuffer.put(modelIdentifierBytes[1]);
            paramsBuffer.put(modelIdentifierBytes[0]);
            paramsBuffer.put(modelIdentifierBytes[3]);
            paramsBuffer.put(modelIdentifierBytes[2]);

            return paramsBuffer.array();
        }

        @Override
        public int getOpCode() {
            return OP_CODE;
        }

        @Override
        public int getBackOpCode() {
            return 0x802C;
        }
    }
