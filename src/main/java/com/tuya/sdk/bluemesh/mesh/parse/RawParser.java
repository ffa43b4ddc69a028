/*
 * Splits a raw mesh notification into node address, opcode, vendor id and a ten-byte parameter
 * block. It then hands the block, by opcode, to a vendor-selected parser or to a group
 * notification handler.
 */
package com.tuya.sdk.bluemesh.mesh.parse;

import com.tuya.crypto.Opcode;
import com.tuya.sdk.bluemesh.mesh.utils.ParseMeshUtils;

public final class RawParser {

    private static final String  TAG = "RawParser";

    private RawParser() {

    }

    public static String rawParser(String id, byte[] payload) {
        // Fifteen bytes covers the five header bytes plus the ten bytes copied from offset 5.
        if (payload == null || payload.length < 15) {
            return "";
        }
        int idx = 0;
        String address = "";
        // The address is little-endian: bytes {0x05, 0x01} give 0x0105, which is formatted as
        // "105".
        int addrInt = ((payload[idx + 1] & 0xff) << 8) + (payload[idx] & 0xff);
        address = String.format("%02x", addrInt);
        idx += 2;

        byte cmd = (byte) (payload[idx++] & 0xff);

        int venderId = ((payload[idx++] & 0xff) << 8) + (payload[idx] & 0xff);
        String venderIdstr = String.format("%04x", venderId);

        final byte payloadpar[] = new byte[10];
        System.arraycopy(payload, 5, payloadpar, 0, 10);

        // Only DB and EB can return parsed text; the group opcodes and unknown opcodes return an
        // empty string.
        if (cmd == Opcode.BLE_GATT_OP_CTRL_DB.getValue() || cmd == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            return ParseMeshUtils.getTuyaMeshParse((venderIdstr)).dealNotifyMessage(id, cmd, payloadpar, address);
        } else if (cmd == Opcode.BLE_GATT_OP_CTRL_D4.getValue()) {
            NotificationParser.groupChange(payloadpar, addrInt);
        } else if (cmd == Opcode.BLE_GATT_OP_CTRL_E1.getValue()) {
            NotificationParser.groupDevGetNotify(payloadpar);
        }
        return "";
    }

    public static String getRawNodeId(byte[] payload) {
        if (payload == null || payload.length < 2) {
            return "";
        }
        int idx = 0;
        String address = "";
        // The final mask keeps only the low byte, so bytes {0x05, 0x01} yield "05".
        int addrInt = ((payload[idx + 1] << 8) + (payload[idx] & 0xff)) & 0xff;
        address = String.format("%02x", addrInt);
        return address;
    }

}
