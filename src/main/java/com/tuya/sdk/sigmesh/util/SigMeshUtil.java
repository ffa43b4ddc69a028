package com.tuya.sdk.sigmesh.util;

import android.os.ParcelUuid;

import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.sdk.sigmesh.bean.SecureNetworkBeacon;
import com.tuya.sdk.sigmesh.bean.UnprovisionedBeacon;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.smart.android.blemesh.bean.MeshBeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Conversions the SIG-mesh messages use: hex keys, key indexes and big-endian numbers.
 */
public class SigMeshUtil {

    /** A hex key or address ("63964771...") as bytes; null or empty gives an empty array. */
    public static byte[] toByteArray(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[0];
        }
        return ByteHelper.hexStringToBytes(hex);
    }

    public static String bytesToHex(byte[] bytes, boolean add0x) {
        String hex = ByteHelper.bytesToHexString(bytes).toUpperCase();
        return add0x ? "0x" + hex : hex;
    }

    public static int byte2ToInt(byte[] bytes) {
        return ByteHelper.byte2ToInt(bytes);
    }

    public static byte[] intToByteArray(int value) {
        return ByteHelper.intToByte4(value);
    }

    /** A 12-bit key index in the two bytes the config messages pack key indexes into, high first. */
    public static byte[] addKeyIndexPadding(int keyIndex) {
        // Only the low 12 bits count: 0x123 gives {0x01, 0x23}, and 0x1FFF gives {0x0F, 0xFF}.
        return new byte[]{(byte) ((keyIndex >> 8) & 0x0F), (byte) (keyIndex & 0xFF)};
    }

    /** The capabilities in a provisioning notification (proxy header, PDU type 1, 11 bytes). */
    public static ProvisioningCapabilities parseProvisioningCapabilities(byte[] pdu) {
        byte[] parameters = new byte[11];
        // Skips the two leading bytes; a PDU shorter than 13 bytes throws
        // IndexOutOfBoundsException.
        System.arraycopy(pdu, 2, parameters, 0, 11);
        return new ProvisioningCapabilities(parameters);
    }

    /**
     * ConfirmationInputs (Mesh Profile 5.4.2.4): the Invite (attention duration), Capabilities and
     * Start PDU values and both public keys. The Start value is the one ProvisioningStartAction
     * sends for these capabilities.
     */
    public static byte[] generateConfirmationInputs(byte[] provisionerPublicKeyXY, byte[] provisioneePublicKeyXY,
                                                    ProvisioningCapabilities capabilities, int attentionTimer) {
        byte[] start = new byte[5];
        // Start PDU: algorithm, public key (left 0), authentication method, action, size. With no
        // output action, everything but the algorithm stays 0, meaning no OOB.
        start[0] = ParseProvisioningAlgorithm.getAlgorithmValue(capabilities.getSupportedAlgorithm());
        short action = ParseOutputOOBActions.selectOutputActionsFromBitMask(capabilities.getOutputOOBAction());
        if (action != 0) {
            start[2] = 0x02;
            start[3] = (byte) ParseOutputOOBActions.getOuputOOBActionValue(action);
            // Byte 5 of the capabilities is the output OOB size.
            start[4] = capabilities.getRawCapabilities()[5];
        }
        // The raw capabilities must be exactly 11 bytes. Fewer would shift the later fields, and
        // more throw BufferOverflowException. With 64-byte keys the result is 1 + 11 + 5 + 64 + 64
        // = 145 bytes.
        return ByteBuffer.allocate(1 + 11 + 5 + provisionerPublicKeyXY.length + provisioneePublicKeyXY.length)
                .put((byte) attentionTimer).put(capabilities.getRawCapabilities()).put(start)
                .put(provisionerPublicKeyXY).put(provisioneePublicKeyXY).array();
    }

    /** The service data of a service (by its UUID) in a scan record, or null. */
    public static byte[] getServiceData(ScanRecord scanRecord, UUID service) {
        return scanRecord == null || service == null ? null : scanRecord.getServiceData(new ParcelUuid(service));
    }

    /** The device UUID at the start of the Mesh Provisioning service data. */
    public static UUID getDeviceUuid(byte[] serviceData) {
        if (serviceData == null || serviceData.length < 16) {
            return null;
        }
        // Big-endian, as ByteBuffer reads by default; bytes after the 16th are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(serviceData, 0, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** The mesh beacon (AD type 0x2B) of an advertisement, or null. */
    public static MeshBeacon getMeshBeacon(byte[] scanRecord) {
        int i = 0;
        // Each AD structure is a length byte, counting the type byte and the data, then the type;
        // a zero length ends the record.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            // Masked because Java bytes are signed: 0x90 must read as 144, not -112.
            int length = scanRecord[i] & 0xFF;
            // The structure must end inside the record: at i with length L it spans i to i + L.
            if ((scanRecord[i + 1] & 0xFF) == MeshBeacon.MESH_BEACON && length > 1 && i + length < scanRecord.length) {
                byte[] data = new byte[length - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, data.length);
                // Only the first mesh beacon counts; an unknown beacon type or too few bytes gives
                // null without looking further.
                if (data[0] == 0x00 && data.length >= 17) {
                    return new UnprovisionedBeacon(data);
                } else if (data[0] == 0x01 && data.length >= 14) {
                    return new SecureNetworkBeacon(data);
                }
                return null;
            }
            i += length + 1;
        }
        return null;
    }

    /** A device about to be provisioned into the mesh with this network key (hex). */
    public static UnprovisionedMeshNode initializeMeshNode(UUID uuid, String nodeName, String networkKey) {
        UnprovisionedMeshNode node = new UnprovisionedMeshNode(uuid);
        node.setNodeName(nodeName);
        node.setNetworkKey(toByteArray(networkKey));
        return node;
    }
}
