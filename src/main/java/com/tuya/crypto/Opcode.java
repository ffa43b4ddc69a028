package com.tuya.crypto;

/**
 * The command opcodes of classic (Tuya) mesh nodes. A control opcode's value is the hex byte its
 * name ends in (BLE_GATT_OP_CTRL_D0 is 0xD0). The pairing opcodes are fixed by no public standard,
 * so each is a setting: the system property tuya.mesh.opcode.NAME (hex); unset, it is 0.
 */
public enum Opcode {
    BLE_GATT_OP_CTRL_D0, BLE_GATT_OP_CTRL_D2, BLE_GATT_OP_CTRL_D4, BLE_GATT_OP_CTRL_D7,
    BLE_GATT_OP_CTRL_DB, BLE_GATT_OP_CTRL_E1, BLE_GATT_OP_CTRL_E2, BLE_GATT_OP_CTRL_EA,
    BLE_GATT_OP_CTRL_EB, BLE_GATT_OP_CTRL_F0, BLE_GATT_OP_CTRL_F2,
    BLE_GATT_OP_PAIR_CONFIRM, BLE_GATT_OP_PAIR_ENC_FAIL, BLE_GATT_OP_PAIR_ENC_REQ,
    BLE_GATT_OP_PAIR_LTK, BLE_GATT_OP_PAIR_NETWORK_NAME, BLE_GATT_OP_PAIR_PASS;

    private static final String CTRL = "BLE_GATT_OP_CTRL_";

    public byte getValue() {
        // Control opcodes take their hex from the name. Every other constant reads its setting.
        String hex = name().startsWith(CTRL) ? name().substring(CTRL.length())
                : Manufacture.setting("opcode." + name(), "0");
        // For example, BLE_GATT_OP_CTRL_EA gives "EA", which is 234, and the cast yields -22. Mask
        // with 0xff to get the unsigned value back.
        return (byte) Integer.parseInt(hex, 16);
    }
}
