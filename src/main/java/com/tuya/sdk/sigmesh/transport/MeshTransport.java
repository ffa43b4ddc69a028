/*
 * Builds and parses SIG-mesh network traffic for a proxy connection. setData must run first: it
 * derives the NID, encryption key and privacy key used by every other method. createMeshMessage
 * encrypts the access payload with the application or device key, splits it into segments when it
 * is too long, then wraps each piece as a network PDU and a proxy PDU. parsePdu reverses those
 * steps. It keeps partial segments in a shared map until every segment of a message has arrived,
 * then acknowledges through the callback and decrypts. Sequence numbers come from the shared
 * manager on every send.
 */
package com.tuya.sdk.sigmesh.transport;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.util.SecureUtils;

import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The SIG-mesh stack below the access layer (Mesh Profile 3.4-3.6, 6.5): upper transport
 * encryption with an application or device key, lower transport segmentation and reassembly,
 * network encryption and obfuscation, and the proxy PDU header. Each built message holds the proxy
 * PDUs to write to the proxy data-in characteristic.
 */
public class MeshTransport {

    private static final String TAG = "MeshTransport";
    public static final int PROXY_NETWORK_PDU = 0x00;
    public static final int PROXY_CONFIGURATION = 0x02;
    private static final int NONCE_NETWORK = 0x00;
    private static final int NONCE_APPLICATION = 0x01;
    private static final int NONCE_DEVICE = 0x02;
    private static final int NONCE_PROXY = 0x03;
    /**
     * An access payload plus its 4-byte MIC fits in one unsegmented PDU only up to this size.
     */
    private static final int MAX_UNSEGMENTED_ACCESS = 15;
    /**
     * This is the upper-transport byte count carried in each segment.
     */
    private static final int SEGMENT_ACCESS_SIZE = 12;

    private byte[] nid;
    private byte[] encryptionKey;
    private byte[] privacyKey;
    private ProvisionedMeshNode node;
    /**
     * Starts as four zero bytes and is replaced only when setData receives a non-null IV index.
     */
    private byte[] ivIndex = new byte[4];
    private TransportLayerCallback callback;
    /**
     * Keyed by "source:SeqZero". Each entry holds one slot per SegO until every slot is filled.
     */
    private final Map<String, byte[][]> segments = new HashMap<>();

    /** Sets the network key (its NID, encryption and privacy keys), the node and the IV index. */
    public void setData(NetworkKey networkKey, ProvisionedMeshNode node, byte[] ivIndex, TransportLayerCallback callback) {
        // Calls k2 with P = 0x00 and expects a 33-byte result. Byte 0 is the NID, bytes 1 to 16
        // are the encryption key and bytes 17 to 32 are the privacy key.
        byte[] k2 = SecureUtils.calculateK2(networkKey.getKey(), new byte[]{0});
        this.nid = new byte[]{k2[0]};
        this.encryptionKey = sub(k2, 1, 16);
        this.privacyKey = sub(k2, 17, 16);
        this.node = node;
        if (ivIndex != null) {
            this.ivIndex = ivIndex;
        }
        this.callback = callback;
    }

    /**
     * An access message: opcode (1, 2 or 3 bytes) and parameters, encrypted with the key (an
     * application key when akf is 1, else a device key) and cut into network PDUs.
     */
    public Message createMeshMessage(byte[] src, byte[] dst, byte[] key, int akf, int aid, int aszmic, int opCode, byte[] params) {
        AccessMessage message = new AccessMessage();
        message.setSrc(src);
        message.setDst(dst);
        message.setKey(key);
        message.setAkf(akf);
        message.setAid(aid);
        message.setAszmic(aszmic);
        message.setOpCode(opCode);
        message.setParameters(params);
        message.setIvIndex(ivIndex);
        byte[] access = concat(opCodeBytes(opCode), params == null ? new byte[0] : params);
        message.setAccessPdu(access);
        byte[] seq = nextSequence();
        message.setSequenceNumber(seq);
        // Example: a 2-byte opcode with 9 parameter bytes gives 11 + 4 = 15, which stays
        // unsegmented. With 12 parameter bytes it gives 18, which is segmented.
        boolean segmented = access.length + 4 > MAX_UNSEGMENTED_ACCESS;
        // SZMIC applies only to segmented messages, so unsegmented ones always use the small MIC.
        int szmic = segmented ? aszmic : 0;
        byte[] nonce = upperNonce(akf == 1 ? NONCE_APPLICATION : NONCE_DEVICE, szmic, seq, src, dst);
        byte[] upper = SecureUtils.encryptCcm(access, key, nonce, SecureUtils.getTransMicLength(szmic));
        message.setUpperTransportPdu(upper);
        // AKF goes in bit 6 and AID in bits 0 to 5. The SEG bit (bit 7) is added only to segment
        // headers.
        int header = ((akf & 1) << 6) | (aid & 0x3F);
        if (!segmented) {
            message.getNetworkPdu().add(proxyPdu(PROXY_NETWORK_PDU, networkPdu(0, message.getTtl(), seq, src, dst, concat(new byte[]{(byte) header}, upper))));
            return message;
        }
        // SeqZero is the low 13 bits of the first segment's sequence number.
        int seqZero = toInt(seq) & 0x1FFF;
        // Example: 30 upper bytes give (30 - 1) / 12 = 2, which is three segments of 12, 12 and 6
        // bytes.
        int segN = (upper.length - 1) / SEGMENT_ACCESS_SIZE;
        for (int segO = 0; segO <= segN; segO++) {
            byte[] segment = sub(upper, segO * SEGMENT_ACCESS_SIZE, Math.min(SEGMENT_ACCESS_SIZE, upper.length - segO * SEGMENT_ACCESS_SIZE));
            // The four header bytes are: SEG|AKF|AID; SZMIC and the top 7 bits of SeqZero; the low
            // 6 bits of SeqZero and the top 2 bits of SegO; the low 3 bits of SegO and the 5-bit
            // SegN.
            byte[] lower = new byte[]{(byte) (0x80 | header),
                    (byte) ((szmic << 7) | (seqZero >> 6)),
                    (byte) (((seqZero & 0x3F) << 2) | (segO >> 3)),
                    (byte) (((segO & 0x07) << 5) | segN)};
            // Segment 0 reuses the sequence number that the nonce and SeqZero were built from.
            // Later segments each draw a fresh one.
            byte[] segSeq = segO == 0 ? seq : nextSequence();
            message.getNetworkPdu().add(proxyPdu(PROXY_NETWORK_PDU, networkPdu(0, message.getTtl(), segSeq, src, dst, concat(lower, segment))));
        }
        return message;
    }

    /** A proxy configuration message (to the proxy node itself: TTL 0, destination 0x0000). */
    public Message createProxyConfigurationMessage(byte[] src, byte[] dst, int opCode, byte[] params) {
        ControlMessage message = new ControlMessage();
        message.setSrc(src);
        message.setDst(dst);
        message.setTtl(0);
        message.setOpCode(opCode);
        message.setParameters(params);
        message.setIvIndex(ivIndex);
        byte[] seq = nextSequence();
        message.setSequenceNumber(seq);
        byte[] pdu = concat(new byte[]{(byte) opCode}, params == null ? new byte[0] : params);
        message.setTransportControlPdu(pdu);
        // networkPdu uses the proxy nonce only when dst is 0x0000; any other destination gets the
        // network nonce.
        message.getNetworkPdu().add(proxyPdu(PROXY_CONFIGURATION, networkPdu(1, 0, seq, src, dst, pdu)));
        return message;
    }

    /**
     * Decrypts a PDU received from the proxy data-out characteristic (proxy header first). Returns
     * null while a segmented message is incomplete.
     */
    public Message parsePdu(byte[] pdu) throws ExtendedInvalidCipherTextException {
        // The low 6 bits of the first byte give the proxy message type.
        int proxyType = pdu[0] & 0x3F;
        byte[] network = sub(pdu, 1, pdu.length - 1);
        // Only the 7-bit NID is compared, so the IVI bit is ignored. A PDU from another network
        // returns null, the same result as an incomplete message.
        if ((network[0] & 0x7F) != (nid[0] & 0x7F)) {
            return null;
        }
        // The privacy random is the first 7 bytes of the encrypted part, which starts after the
        // 7-byte header.
        byte[] privacyRandom = sub(network, 7, 7);
        byte[] pecb = SecureUtils.encryptWithAES(concat(new byte[5], ivIndex, privacyRandom), privacyKey);
        byte[] header = new byte[6];
        for (int i = 0; i < 6; i++) {
            header[i] = (byte) (network[1 + i] ^ pecb[i]);
        }
        int ctl = (header[0] >> 7) & 1;
        int ttl = header[0] & 0x7F;
        byte[] seq = sub(header, 1, 3);
        byte[] src = sub(header, 4, 2);
        int micLength = ctl == 1 ? 8 : 4;
        // Builds the 13-byte nonce: type, the CTL/TTL byte (0 for proxy configuration), sequence
        // number, source, 2 zero bytes and IV index.
        byte[] nonce = concat(new byte[]{(byte) (proxyType == PROXY_CONFIGURATION ? NONCE_PROXY : NONCE_NETWORK),
                (proxyType == PROXY_CONFIGURATION ? 0 : header[0])}, seq, src, new byte[2], ivIndex);
        byte[] plain;
        try {
            plain = SecureUtils.decryptCcm(sub(network, 7, network.length - 7), encryptionKey, nonce, micLength);
        } catch (InvalidCipherTextException e) {
            throw new ExtendedInvalidCipherTextException(e.getMessage(), e, TAG);
        }
        byte[] dst = sub(plain, 0, 2);
        byte[] transport = sub(plain, 2, plain.length - 2);
        // Control messages are returned without any reassembly. The opcode is the low 7 bits of
        // the first transport byte.
        if (ctl == 1) {
            ControlMessage message = new ControlMessage();
            fill(message, src, dst, seq, ttl);
            message.setPduType(proxyType);
            message.setOpCode(transport[0] & 0x7F);
            message.setParameters(sub(transport, 1, transport.length - 1));
            message.getLowerTransportControlPdu().add(transport);
            return message;
        }
        AccessMessage message = new AccessMessage();
        fill(message, src, dst, seq, ttl);
        message.setAkf((transport[0] >> 6) & 1);
        message.setAid(transport[0] & 0x3F);
        byte[] upper;
        int szmic = 0;
        if ((transport[0] & 0x80) == 0) {
            upper = sub(transport, 1, transport.length - 1);
        } else {
            szmic = (transport[1] >> 7) & 1;
            int seqZero = ((transport[1] & 0x7F) << 6) | ((transport[2] & 0xFC) >> 2);
            int segO = ((transport[2] & 0x03) << 3) | ((transport[3] & 0xE0) >> 5);
            int segN = transport[3] & 0x1F;
            // The parts array is sized by the SegN of the first segment seen. A repeated segment
            // overwrites its slot.
            String id = toInt(src) + ":" + seqZero;
            byte[][] parts = segments.get(id);
            if (parts == null) {
                parts = new byte[segN + 1][];
                segments.put(id, parts);
            }
            parts[segO] = sub(transport, 4, transport.length - 4);
            // The result is rebuilt from slot 0 on each call. It returns null while any slot is
            // still empty, and the entry is removed once all slots are filled.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                if (part == null) {
                    return null;
                }
                all.write(part, 0, part.length);
            }
            segments.remove(id);
            // The segment that completes the message need not be segment 0. The upper nonce needs
            // the sequence number whose low 13 bits equal SeqZero.
            seq = restoreSequence(seq, seqZero);
            message.setSequenceNumber(seq);
            if (callback != null) {
                // Source and destination are swapped so the acknowledgement goes back to the
                // sender. It is sent only once every segment is present.
                callback.sendSegmentAcknowledgementMessage(segmentAck(dst, src, seqZero, segN));
            }
            upper = all.toByteArray();
        }
        message.setAszmic(szmic);
        message.setUpperTransportPdu(upper);
        byte[] key;
        // The application key comes from the node. For a device key, the callback's per-source
        // lookup is tried first, then the node's own key.
        if (message.getAkf() == 1) {
            key = node == null ? null : node.getAppKey();
        } else {
            key = callback == null ? null : callback.getDeviceKeyByNodeId(src);
            if (key == null && node != null) {
                key = node.getDeviceKey();
            }
        }
        if (key == null) {
            throw new ExtendedInvalidCipherTextException("no key to decrypt the message", null, TAG);
        }
        message.setKey(key);
        byte[] upperNonce = upperNonce(message.getAkf() == 1 ? NONCE_APPLICATION : NONCE_DEVICE, szmic, seq, src, dst);
        byte[] access;
        try {
            access = SecureUtils.decryptCcm(upper, key, upperNonce, SecureUtils.getTransMicLength(szmic));
        } catch (InvalidCipherTextException e) {
            throw new ExtendedInvalidCipherTextException(e.getMessage(), e, TAG);
        }
        message.setAccessPdu(access);
        // A top bit of 0 means a 1-byte opcode, 10 means 2 bytes and 11 means 3 bytes. Example:
        // 0x82 0x04 gives the 2-byte opcode 0x8204.
        int opLength = (access[0] & 0x80) == 0 ? 1 : ((access[0] & 0xC0) == 0x80 ? 2 : 3);
        message.setOpCode(toInt(sub(access, 0, opLength)));
        if (opLength == 3) {
            // For a 3-byte opcode the company id is little-endian. Example: bytes C0 11 02 give
            // company 0x0211.
            message.setCompanyIdentifier(((access[2] & 0xFF) << 8) | (access[1] & 0xFF));
        }
        message.setParameters(sub(access, opLength, access.length - opLength));
        return message;
    }

    private ControlMessage segmentAck(byte[] src, byte[] dst, int seqZero, int segN) {
        ControlMessage ack = new ControlMessage();
        ack.setSrc(src);
        ack.setDst(dst);
        ack.setOpCode(0x00);
        // Sets one bit per segment. Example: SegN 2 gives 0b111 = 7.
        long blockAck = (1L << (segN + 1)) - 1;
        // The first two bytes hold OBO as 0 and SeqZero in bits 2 to 14. The last four bytes hold
        // BlockAck.
        ack.setParameters(new byte[]{(byte) (seqZero >> 6), (byte) ((seqZero & 0x3F) << 2),
                (byte) (blockAck >> 24), (byte) (blockAck >> 16), (byte) (blockAck >> 8), (byte) blockAck});
        byte[] seq = nextSequence();
        ack.setSequenceNumber(seq);
        ack.setIvIndex(ivIndex);
        byte[] pdu = concat(new byte[]{0x00}, ack.getParameters());
        ack.setTransportControlPdu(pdu);
        ack.getNetworkPdu().add(proxyPdu(PROXY_NETWORK_PDU, networkPdu(1, ack.getTtl(), seq, src, dst, pdu)));
        return ack;
    }

    private byte[] networkPdu(int ctl, int ttl, byte[] seq, byte[] src, byte[] dst, byte[] transport) {
        byte ctlTtl = (byte) ((ctl << 7) | (ttl & 0x7F));
        // The proxy nonce is used only for CTL 1, TTL 0 and destination 0x0000, matching the check
        // in parsePdu.
        boolean proxy = ctl == 1 && ttl == 0 && toInt(dst) == 0;
        byte[] nonce = concat(new byte[]{(byte) (proxy ? NONCE_PROXY : NONCE_NETWORK), proxy ? 0 : ctlTtl}, seq, src, new byte[2], ivIndex);
        byte[] encrypted = SecureUtils.encryptCcm(concat(dst, transport), encryptionKey, nonce, ctl == 1 ? 8 : 4);
        byte[] pecb = SecureUtils.encryptWithAES(concat(new byte[5], ivIndex, sub(encrypted, 0, 7)), privacyKey);
        byte[] header = concat(new byte[]{ctlTtl}, seq, src);
        for (int i = 0; i < 6; i++) {
            header[i] ^= pecb[i];
        }
        // IVI is the least significant bit of the IV index (its last byte), placed in bit 7 above
        // the 7-bit NID.
        byte ivi = (byte) ((ivIndex[3] & 1) << 7);
        return concat(new byte[]{(byte) (ivi | (nid[0] & 0x7F))}, header, encrypted);
    }

    private byte[] upperNonce(int type, int szmic, byte[] seq, byte[] src, byte[] dst) {
        // Builds the 13-byte nonce: type, ASZMIC in bit 7, sequence number, source, destination
        // and IV index.
        return concat(new byte[]{(byte) type, (byte) (szmic << 7)}, seq, src, dst, ivIndex);
    }

    private static byte[] proxyPdu(int type, byte[] networkPdu) {
        return concat(new byte[]{(byte) type}, networkPdu);
    }

    private static void fill(Message message, byte[] src, byte[] dst, byte[] seq, int ttl) {
        message.setSrc(src);
        message.setDst(dst);
        message.setSequenceNumber(seq);
        message.setTtl(ttl);
    }

    private byte[] restoreSequence(byte[] seq, int seqZero) {
        int value = toInt(seq);
        int low = value & 0x1FFF;
        // Steps back to the nearest earlier value whose low 13 bits equal SeqZero. Example: seq
        // 0x002005 with SeqZero 0x1FFE gives 0x2005 - (5 + 0x2000 - 0x1FFE) = 0x1FFE.
        int first = low >= seqZero ? value - (low - seqZero) : value - (low + 0x2000 - seqZero);
        return new byte[]{(byte) (first >> 16), (byte) (first >> 8), (byte) first};
    }

    private byte[] nextSequence() {
        int seq = SigMeshLocalManager.getInstance().nextSeqNumber();
        // Only the low 24 bits are kept, big-endian.
        return new byte[]{(byte) (seq >> 16), (byte) (seq >> 8), (byte) seq};
    }

    static byte[] opCodeBytes(int opCode) {
        // The byte count is chosen by magnitude. Example: 0x8204 gives 82 04, and a value above
        // 0xFFFF gives three bytes.
        if (opCode > 0xFFFF) {
            return new byte[]{(byte) (opCode >> 16), (byte) (opCode >> 8), (byte) opCode};
        } else if (opCode > 0xFF) {
            return new byte[]{(byte) (opCode >> 8), (byte) opCode};
        }
        return new byte[]{(byte) opCode};
    }

    private static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Reads the bytes as an unsigned big-endian value.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static byte[] sub(byte[] data, int offset, int length) {
        // A negative length yields an empty array instead of failing.
        byte[] out = new byte[Math.max(length, 0)];
        System.arraycopy(data, offset, out, 0, out.length);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            buffer.put(p);
        }
        return buffer.array();
    }
}
