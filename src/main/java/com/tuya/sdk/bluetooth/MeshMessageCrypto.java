/*
 * Encrypts outgoing mesh access payloads and decrypts incoming ones with AES-CCM from SecureUtils,
 * and builds or parses the one-byte-opcode control PDU. A 13-byte nonce is built from the
 * message's sequence, source, destination and IV index, with its first byte set by whether an
 * application key (akf != 0) or a device key is used. Outgoing messages pass through encode,
 * encodeAccess or buildTransportPdu, each storing the ciphertext with setUpperTransportPdu.
 * Incoming ones go through decryptMessage, which calls a subclass hook and then stores the
 * plaintext with setAccessPdu. The appKey field is state shared across calls: setAppKey must run
 * before any application-key message is decrypted.
 */
package com.tuya.sdk.bluetooth;

import org.bouncycastle.crypto.InvalidCipherTextException;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public abstract class MeshMessageCrypto extends MeshAccessCodec {

    public static final String LOG_TAG = "o0OoOoOO";

    /**
     * Used only on decryption of akf != 0 messages; its AID must equal the message's AID, else
     * decryption is refused.
     */
    public byte[] appKey;

    public static final int APP_NONCE_TYPE = 1;

    public static final int MAX_TRANSPORT_LENGTH = 4 * 3;
    public static final int LOWER_TRANSPORT_SIZE = MAX_TRANSPORT_LENGTH - 1;
    public static final int ACCESS_LENGTH_LIMIT = 8;
    public static final int ZERO_FLAG = 0;
    public static final int NO_SEGMENT_FLAG = 0;

    public static final int SEGMENT_HEADER_SIZE = 3;

    public static final int UNSEGMENTED_FLAG = 0;
    public static final int RELAY_FLAG = 0;
    public static final int SEGMENTED_FLAG = 1;

    /**
     * Maximum size of transport access payload size to use an unsegmented message.
     */
    public static final int MAX_UNSEGMENTED_LENGTH = 15;

    public static final int CONTROL_TYPE = 2;
    public static final int MIC_SIZE_SHORT = 4;
    public static final int DEFAULT_CTL_FLAG = 0;
    public static final int AID_FLAG = 1;
    /**
     * Mask of the 13-bit sequence zero
     */
    public static final int SEQ_ZERO_MASK = 0x1FFF;
    public static final int MIC_SIZE_LONG = 8;
    public static final int SEGMENT_SIZE = 4;

    /**
     * Encrypt an access payload
     */
    private byte[] encryptAccessPdu(AccessMessage accessMessage) {
        byte[] accessPdu = accessMessage.getAccessPdu();
        byte[] nonce;
        int akf = accessMessage.getAkf();

        final int aszmic = accessMessage.getAszmic();
        byte[] seq = accessMessage.getSequenceNumber();
        byte[] src = accessMessage.getSrc();
        byte[] dst = accessMessage.getDst();
        byte[] ivIndex = accessMessage.getIvIndex();
        byte[] key = accessMessage.getKey();
        if (akf != 0) {
            nonce = applicationNonce(aszmic, seq, src, dst, ivIndex);
            MeshLogger.logVerbose(LOG_TAG, "Application nonce: " + ByteUtils7.bytesToHexString(nonce, false));
        } else {
            nonce = deviceNonce(aszmic, seq, src, dst, ivIndex);
            MeshLogger.logVerbose(LOG_TAG, "Device nonce: " + ByteUtils7.bytesToHexString(nonce, false));
        }

        // The MIC length is picked from aszmic only when the PDU plus a 4-byte MIC would exceed 15
        // bytes: a 12-byte PDU gives 16 > 15 and uses aszmic, an 11-byte PDU gives exactly 15 and
        // uses the message's CTL value instead.
        if (accessPdu.length + MIC_SIZE_SHORT > MAX_UNSEGMENTED_LENGTH) {
            return SecureUtils.encryptCcm(accessPdu, key, nonce, SecureUtils.getTransMicLength(aszmic));
        } else {
            return SecureUtils.encryptCcm(accessPdu, key, nonce, SecureUtils.getTransMicLength(accessMessage.getCtl()));
        }
    }


    /**
     * Picks the key by akf: appKey, checked for null and matching AID, or the device key looked up
     * by source address, which must be non-null and non-empty. A failed check throws
     * IllegalArgumentException; a MIC mismatch surfaces as InvalidCipherTextException from
     * decryptCcm.
     */
    private byte[] decryptUpperTransportPdu(
            final AccessMessage message) throws InvalidCipherTextException {
        final int akf = message.getAkf();
        final int aid = message.getAid();
        final byte[] seq = message.getSequenceNumber();
        final byte[] src = message.getSrc();
        final byte[] dst = message.getDst();

        final int aszmic = message.getAszmic();
        byte[] netKey = null;
        byte[] nonce = null;

        if (akf != 0) {
            netKey = this.appKey;
            if (netKey == null) {
                throw new IllegalArgumentException("Unable to find the app key to decrypt the message");
            } else {
                if (SecureUtils.calculateAid(netKey) != aid) {
                    throw new IllegalArgumentException("Unable to decrypt the message, invalid application key identifier");
                }
            }
            nonce = applicationNonce(aszmic, seq, src, dst, message.getIvIndex());

        } else {
            netKey = deviceKeyStore.findDeviceKey(src);
            if (netKey == null || netKey.length == 0) {
                MeshLogger.logError(LOG_TAG, "device key is empty");
                throw new IllegalArgumentException("device key is empty");
            }
            nonce = deviceNonce(aszmic, seq, src, dst, message.getIvIndex());
        }

        byte[] result;
        // aszmic 1 means an 8-byte MIC; any other value is decrypted with a 4-byte MIC.
        if (aszmic == 1) {
            result = SecureUtils.decryptCcm(message.getUpperTransportPdu(), netKey, nonce, MIC_SIZE_LONG);
        } else {
            result = SecureUtils.decryptCcm(message.getUpperTransportPdu(), netKey, nonce, MIC_SIZE_SHORT);
        }
        // Byte order does not affect put(byte[]), so this returns a new array with the same bytes
        // as the decrypted result.
        byte[] pdu = new byte[result.length];
        final ByteBuffer accessBuffer = ByteBuffer.wrap(pdu).order(ByteOrder.LITTLE_ENDIAN);
        accessBuffer.put(result);
        return accessBuffer.array();
    }


    /**
     * Layout: byte 0 = 1, byte 1 = aszmic in the top bit, then sequence, src, dst and ivIndex as
     * given. These four must total at most 11 bytes or put throws BufferOverflowException, and any
     * shortfall leaves zero bytes at the end.
     */
    private byte[] applicationNonce(final int aszmic, final byte[] sequence, final byte[] src,
                                    final byte[] dst, final byte[] ivIndex) {
        final ByteBuffer bufferNonce = ByteBuffer.allocate(13);
        bufferNonce.put((byte) APP_NONCE_TYPE);
        // aszmic 1 gives 0x80, aszmic 0 gives 0x00; ZERO_FLAG adds nothing.
        bufferNonce.put((byte) ((aszmic << 7) | ZERO_FLAG));
        bufferNonce.put(sequence);
        bufferNonce.put(src);
        bufferNonce.put(dst);
        bufferNonce.put(ivIndex);
        return bufferNonce.array();
    }


    /**
     * Non-access messages skip the superclass and only get a transport PDU built. Access messages
     * are encrypted after super.encode, so encryption reads the message as that step leaves it.
     */
    @Override
    public void encode(Message message) {
        if (!(message instanceof AccessMessage)) {
            buildTransportPdu(message);
        } else {
            super.encode(message);

            AccessMessage accessMessage = (AccessMessage) message;
            final byte[] encryptedAccessPdu = encryptAccessPdu(accessMessage);

            MeshLogger.logVerbose(LOG_TAG, "Encrypted upper transport pdu: " + ByteUtils7.bytesToHexString(encryptedAccessPdu, false));
            accessMessage.setUpperTransportPdu(encryptedAccessPdu);

        }

    }


    /**
     * Casts unconditionally, so it must only be given an AccessMessage or a ClassCastException is
     * thrown.
     */
    @Override
    public void encodeAccess(Message message) {
        super.encodeAccess(message);

        AccessMessage accessMessage = (AccessMessage) message;
        final byte[] encryptedAccessPdu = encryptAccessPdu(accessMessage);

        MeshLogger.logVerbose(LOG_TAG, "Encrypted upper transport pdu: " + ByteUtils7.bytesToHexString(encryptedAccessPdu, false));
        accessMessage.setUpperTransportPdu(encryptedAccessPdu);
    }


    public abstract void handleAccessMessage(AccessMessage accessMessage);

    public abstract void handleControlMessage(ControlMessage controlMessage);

    /**
     * decryptMessage calls this before decrypting, so the hook sees the message while its access
     * PDU is not yet set from the plaintext.
     */
    public abstract void handleAccessMessageReceived(AccessMessage accessMessageReceived);

    public abstract void handleControlMessageReceived(ControlMessage controlMessageReceived);


    /**
     * Decrypts the upper transport PDU of a received access message, or reads the opcode
     * and parameters of a received single-segment control message.
     */
    public final void decryptMessage(final Message message) throws ExtendedInvalidCipherTextException {
        final int pduType = message.getPduType();

        try {
            switch (pduType) {
                // A type-0 PDU with a non-zero CTL flag falls through and is left untouched.
                case 0:
                    if (message.getCtl() == 0) {
                        final AccessMessage accessMessageReceived = (AccessMessage) message;
                        handleAccessMessageReceived(accessMessageReceived);

                        // Only InvalidCipherTextException is rewrapped below;
                        // IllegalArgumentException from the key checks propagates unchanged.
                        byte[] accessPayload = decryptUpperTransportPdu(accessMessageReceived);
                        accessMessageReceived.setAccessPdu(accessPayload);
                    }
                    break;
                case CONTROL_TYPE:
                    final ControlMessage controlMessageReceived = (ControlMessage) message;
                    final List<byte[]> segments = controlMessageReceived.getLowerTransportControlPdu();
                    // Segmented control messages (more than one segment) are not parsed here and
                    // keep their opcode and parameters unset.
                    if (segments.size() == 1) {
                        // First byte is the opcode and the rest are parameters: segment {0x0A,
                        // 0x01, 0x02} gives opcode 0x0A and parameters {0x01, 0x02}. An empty
                        // segment throws BufferUnderflowException, which is not caught.
                        final ByteBuffer accessBuffer = ByteBuffer.wrap(segments.get(0)).order(ByteOrder.BIG_ENDIAN);
                        message.setOpCode((accessBuffer.get()));
                        final byte[] parameters = new byte[accessBuffer.capacity() - 1];
                        accessBuffer.get(parameters);
                        message.setParameters(parameters);
                    }
                    break;
            }
        } catch (InvalidCipherTextException ex) {
            throw new ExtendedInvalidCipherTextException(ex.getMessage(), ex.getCause(), LOG_TAG);

        }

    }

    /**
     * 根据 13bit 的 SeqZero 还原完整的 Sequence Number
     */
    public final int restoreSequenceNumber(final int meshMessageSequence, final int sequenceZero) {
        // Example: sequence 8197 (0x2005), SeqZero 3: the low 13 bits are 5, 5 >= 3, delta 2, so
        // the result is 8195 (0x2003).
        final int sequenceZeroLocal0 = meshMessageSequence & SEQ_ZERO_MASK;
        // The local low bits below SeqZero mean the segment started in the previous 8192 window:
        // sequence 8194, SeqZero 8190 gives delta -8188 and 8194 + 8188 - 8191 - 1 = 8190.
        if (sequenceZeroLocal0 < sequenceZero) {
            final int delta = sequenceZeroLocal0 - sequenceZero;
            return meshMessageSequence - delta - SEQ_ZERO_MASK - 1;
        } else {
            final int delta = sequenceZeroLocal0 - sequenceZero;
            return meshMessageSequence - delta;
        }
    }

    public abstract byte[] getDeviceKey();

    /**
     * Sets the app key to decrypt incoming mesh messages
     */
    public void setAppKey(final byte[] appKey) {
        this.appKey = appKey;
    }


    /**
     * Same 13-byte layout and size limits as applicationNonce, with first byte 2 (the CONTROL_TYPE
     * value) to mark the device-key nonce.
     */
    private byte[] deviceNonce(final int aszmic, final byte[] sequence, final byte[] src, final byte[] dst, final byte[] ivIndex) {
        final ByteBuffer bufferNonce = ByteBuffer.allocate(13);
        bufferNonce.put((byte) CONTROL_TYPE);
        bufferNonce.put((byte) ((aszmic << 7) | ZERO_FLAG));
        bufferNonce.put(sequence);
        bufferNonce.put(src);
        bufferNonce.put(dst);
        bufferNonce.put(ivIndex);
        return bufferNonce.array();
    }


    /**
     * Access messages are only encrypted here, without super.encode. Anything else is cast to
     * ControlMessage, so any other Message subtype throws ClassCastException.
     */
    public void buildTransportPdu(Message message) {
        if (message instanceof AccessMessage) {

            final AccessMessage accessMessage = (AccessMessage) message;
            final byte[] encryptedAccessPdu = encryptAccessPdu(accessMessage);

            MeshLogger.logVerbose(LOG_TAG, "Encrypted upper transport pdu: " + ByteUtils7.bytesToHexString(encryptedAccessPdu, false));
            accessMessage.setUpperTransportPdu(encryptedAccessPdu);

        } else {

            final ControlMessage controlMessage = (ControlMessage) message;
            final int opcode = controlMessage.getOpCode();
            final byte[] controlParameters = controlMessage.getParameters();
            final byte[] transportControlPdu;
            ByteBuffer pdu;
            // The opcode is cast to a byte, keeping its low 8 bits (0x10A becomes 0x0A). Null
            // parameters give a 1-byte PDU of just the opcode.
            if (controlParameters != null) {
                pdu = ByteBuffer.allocate(1 + controlParameters.length)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put((byte) opcode)
                        .put(controlParameters);
            } else {
                pdu = ByteBuffer.allocate(1).put((byte) opcode);
            }
            transportControlPdu = pdu.array();
            MeshLogger.logVerbose(LOG_TAG, "Created Transport Control PDU " + ByteUtils7.bytesToHexString(transportControlPdu, false));
            controlMessage.setTransportControlPdu(transportControlPdu);
        }

    }


}
