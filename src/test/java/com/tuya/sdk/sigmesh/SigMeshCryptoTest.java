/*
 * Checks SecureUtils' salt and k1 to k4 functions against fixed expected vectors, then runs
 * MeshTransport both ways. It parses a sample network PDU, refuses the same PDU with a broken MIC,
 * and round-trips a segmented access message between two transports. Each MeshTransport comes from
 * transport(), which binds a network key and an IV index to one default provisioned node carrying
 * fixed device and app keys.
 */
package com.tuya.sdk.sigmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.util.SecureUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * M3: the mesh security functions and the network layer against the sample data of the Bluetooth
 * Mesh Profile specification (section 8).
 */
@RunWith(RobolectricTestRunner.class)
public class SigMeshCryptoTest {

    private static byte[] hex(String s) {
        return ByteHelper.hexStringToBytes(s);
    }

    @Test
    public void m3_keyDerivationMatchesSpecificationSamples() {
        assertArrayEquals(hex("b73cefbd641ef2ea598c2b6efb62f79c"),
                SecureUtils.calculateSalt("test".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(hex("f6ed15a8934afbe7d83e8dcb57fcf5d7"),
                SecureUtils.calculateK1(hex("3216d1509884b533248541792b877f98"),
                        hex("2ba14ffa0df84a2831938d57d276cab4"), hex("5a09d60797eeb4478aada59db3352a0d")));
        // k2 returns 33 bytes: byte 0 holds the 7-bit NID, and bytes 1 to 32 hold the two 16-byte
        // derived keys, checked here as one run.
        byte[] k2 = SecureUtils.calculateK2(hex("f7a2a44f8e8a8029064f173ddc1e2b00"), new byte[]{0});
        assertEquals(0x7f, k2[0]);
        assertArrayEquals(hex("9f589181a0f50de73c8070c7a6d27f46" + "4c715bd4a64b938f99b453351653124f"),
                java.util.Arrays.copyOfRange(k2, 1, 33));
        assertArrayEquals(hex("ff046958233db014"), SecureUtils.calculateK3(hex("f7a2a44f8e8a8029064f173ddc1e2b00")));
        // k4 yields the 6-bit AID, so the value is a plain int rather than an array.
        assertEquals(0x38, SecureUtils.calculateK4(hex("3216d1509884b533248541792b877f98")));
    }

    /** Message #1 of the specification: a segment acknowledgement from 0x1201 (SEQ 1, IV index 0x12345678). */
    @Test
    public void m3_networkPduDecryptsSpecificationMessageAndFailsOnBadMic() throws Exception {
        MeshTransport transport = transport(hex("7dd7364cd842ad18c17c2b820c84c3d6"), hex("12345678"));
        // The leading 00 is the proxy header byte that parsePdu expects before the network PDU;
        // SigMeshNode.send likewise treats byte 0 as the header and puts the SAR bits into it.
        byte[] pdu = hex("00" + "68eca487516765b5e5bfdacbaf6cb7fb6bff871f035444ce83a670df");
        Message message = transport.parsePdu(pdu);
        assertTrue(message instanceof ControlMessage);
        assertArrayEquals(hex("1201"), message.getSrc());
        assertArrayEquals(hex("fffd"), message.getDst());
        assertArrayEquals(hex("000001"), message.getSequenceNumber());
        assertArrayEquals(hex("034b50057e400000010000"), ((ControlMessage) message).getLowerTransportControlPdu().get(0));

        // The last byte lies in the NetMIC, so flipping one of its bits must make parsePdu throw
        // rather than return null.
        pdu[pdu.length - 1] ^= 1;
        try {
            transport.parsePdu(pdu);
            fail("a PDU whose NetMIC does not match must be refused");
        } catch (ExtendedInvalidCipherTextException expected) {
        }
    }

    @Test
    public void m3_accessMessageRoundTripsAndOtherNetworkIsIgnored() throws Exception {
        byte[] appKey = hex("6351a8f2f6682d87a87fec9357e0a69f");
        MeshTransport sender = transport(hex("7dd7364cd842ad18c17c2b820c84c3d6"), new byte[4]);
        byte[] params = hex("0100010201020302010304010405");
        // The fourth argument, 1, picks the app key (SigMeshNode.send passes 0 for the device
        // key), and the fifth is that key's AID. The opcode has three bytes, 0xc9d007.
        Message sent = sender.createMeshMessage(hex("0001"), hex("c001"), appKey, 1, SecureUtils.calculateK4(appKey), 0, 0xc9d007, params);
        // 3 opcode bytes plus 14 parameter bytes plus a 4-byte TransMIC make 21 bytes. That is too
        // long for one unsegmented PDU, and at up to 12 bytes a segment it takes two.
        assertEquals("long parameters are cut into segments", 2, sent.getNetworkPdu().size());

        MeshTransport receiver = transport(hex("7dd7364cd842ad18c17c2b820c84c3d6"), new byte[4]);
        // The receiver keeps the first segment and returns null until the second completes the
        // message, so the segments must go in on the same transport.
        assertNull(receiver.parsePdu(sent.getNetworkPdu().get(0)));
        AccessMessage received = (AccessMessage) receiver.parsePdu(sent.getNetworkPdu().get(1));
        assertEquals(0xc9d007, received.getOpCode());
        // The company id comes from the opcode's last two bytes, read little-endian: d0 07 gives
        // 0x07d0.
        assertEquals(0x07d0, received.getCompanyIdentifier());
        assertArrayEquals(params, received.getParameters());

        MeshTransport stranger = transport(hex("f7a2a44f8e8a8029064f173ddc1e2b00"), new byte[4]);
        // A PDU under another network key yields null, not the exception seen for a bad MIC.
        assertNull(stranger.parsePdu(sent.getNetworkPdu().get(0)));
    }

    /**
     * Every transport shares the node at address 1 and the same app key; only the network key and
     * the IV index vary.
     */
    private static MeshTransport transport(byte[] netKey, byte[] ivIndex) {
        ProvisionedMeshNode node = ProvisionedMeshNode.createDefaultMeshNode("node", "AA:BB:CC:DD:EE:FF", "mesh",
                1, hex("9d6dd0e96eb25dc19a40ed9914f8f03f"), hex("6351a8f2f6682d87a87fec9357e0a69f"));
        MeshTransport transport = new MeshTransport();
        transport.setData(new NetworkKey(0, netKey), node, ivIndex, null);
        return transport;
    }
}
