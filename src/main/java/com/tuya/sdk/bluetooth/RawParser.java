package com.tuya.sdk.bluetooth;

import com.tuya.crypto.Opcode;

/**
 * Parses raw mesh packets: bytes 0-1 hold a little-endian command type, byte 2 the opcode,
 * bytes 3-4 a big-endian value and bytes 5-14 the payload.
 */
public final class RawParser {
    public static final String TAG = "RawParser";

    /**
     * Parses a command from the mesh data.
     *
     * @param cmdBean The command identifier passed on to the dispatcher
     * @param pdu The protocol data unit containing the command data
     * @return The dispatcher's result for DB/EB opcodes, otherwise an empty string
     */
    public static String parseCommand(String cmdBean, byte[] pdu) {
        // pdu needs at least 15 bytes, or the copy of the 10 payload bytes throws.
        int cmdType = ((pdu[1] & 0xFF) << 8) + ((pdu[0] & 0xFF));
        byte opcode = (byte) (pdu[2] & 0xFF);

        int lenValue = ((pdu[3] & 0xFF) << 8) + (pdu[4] & 0xFF);

        byte[] contentData = new byte[10];

        System.arraycopy(pdu, 5, contentData, 0, 10);
        // Check which operation code this is and handle accordingly
        if (opcode == Opcode.BLE_GATT_OP_CTRL_DB.getValue() || opcode == Opcode.BLE_GATT_OP_CTRL_EB.getValue()) {
            // The dispatcher is picked by the value as four hex digits, e.g. 0x0102 gives "0102".
            // A cmdType above 0xff prints more than two digits.
            return CommandDispatcher
                    .select(String.format("%04x", lenValue))
                    .dispatch(cmdBean, opcode, contentData, String.format("%02x", cmdType));
        } else if (opcode == Opcode.BLE_GATT_OP_CTRL_D4.getValue()) {
            MeshCommandHandler.handleD4(contentData, cmdType);
        } else if (opcode == Opcode.BLE_GATT_OP_CTRL_E1.getValue()) {
            MeshCommandHandler.handleE1(contentData);
        }

        // D4, E1 and unrecognised opcodes all return an empty string.
        return "";
    }

    /**
     * The mask leaves only value[0], since value[1] << 8 has a zero low byte: {0x7A, anything}
     * gives "7a".
     */
    public static String formatHexShort(byte[] value) {
        int cmdType = ((value[1] << 8) + (value[0] & 0xFF)) & 255;
        return String.format("%02x", cmdType);
    }
    
}
