/*
 * Holds shared opcode constants, a vendor model value, a log tag and two stateless static helpers.
 * The opcodes fall in blocks starting at 0x0000, 0x1000, 0x1100, 0x1200 and 0x1300. One helper
 * writes a model id to the verbose log. The other checks the type bits in the first byte of a
 * frame.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.model.SigModel;

import java.util.Locale;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class SigMeshConstants {
    // Tag for logging
    public static final String TAG = "o00oo00O";
    /**
     * Each name repeats its own hex value, so a name maps straight to its number. All of them fit
     * in a positive short, since the largest is 0x1311.
     */
    public static final short OPCODE_0000 = 0x0000;
    public static final short OPCODE_0001 = 0x0001;
    public static final short OPCODE_0002 = 0x0002;
    public static final short OPCODE_0003 = 0x0003;
    public static final short OPCODE_1000 = 0x1000;
    public static final short OPCODE_1001 = 0x1001;
    public static final short OPCODE_1002 = 0x1002;
    public static final short OPCODE_1003 = 0x1003;
    public static final short OPCODE_1004 = 0x1004;
    public static final short OPCODE_1005 = 0x1005;
    public static final short OPCODE_1006 = 0x1006;
    public static final short OPCODE_1007 = 0x1007;
    public static final short OPCODE_1008 = 0x1008;
    public static final short OPCODE_1009 = 0x1009;
    public static final short OPCODE_100A = 0x100A;
    public static final short OPCODE_100B = 0x100B;
    public static final short OPCODE_100C = 0x100C;
    public static final short OPCODE_100D = 0x100D;
    public static final short OPCODE_100E = 0x100E;
    public static final short OPCODE_100F = 0x100F;
    public static final short OPCODE_1010 = 0x1010;
    public static final short OPCODE_1011 = 0x1011;
    public static final short OPCODE_1012 = 0x1012;
    public static final short OPCODE_1013 = 0x1013;
    public static final short OPCODE_1014 = 0x1014;
    public static final short OPCODE_1015 = 0x1015;
    public static final short OPCODE_1100 = 0x1100;
    public static final short OPCODE_1101 = 0x1101;
    public static final short OPCODE_1102 = 0x1102;
    public static final short OPCODE_1200 = 0x1200;
    public static final short OPCODE_1201 = 0x1201;
    public static final short OPCODE_1202 = 0x1202;
    public static final short OPCODE_1203 = 0x1203;
    public static final short OPCODE_1204 = 0x1204;
    public static final short OPCODE_1205 = 0x1205;
    public static final short OPCODE_1206 = 0x1206;
    public static final short OPCODE_1207 = 0x1207;
    public static final short OPCODE_1208 = 0x1208;
    public static final short OPCODE_1300 = 0x1300;
    public static final short OPCODE_1301 = 0x1301;
    public static final short OPCODE_1302 = 0x1302;
    public static final short OPCODE_1303 = 0x1303;
    public static final short OPCODE_1304 = 0x1304;
    public static final short OPCODE_1305 = 0x1305;
    public static final short OPCODE_1306 = 0x1306;
    public static final short OPCODE_1307 = 0x1307;
    public static final short OPCODE_1308 = 0x1308;
    public static final short OPCODE_1309 = 0x1309;
    public static final short OPCODE_130A = 0x130A;
    public static final short OPCODE_130B = 0x130B;
    public static final short OPCODE_130C = 0x130C;
    public static final short OPCODE_130D = 0x130D;
    public static final short OPCODE_130E = 0x130E;
    public static final short OPCODE_130F = 0x130F;
    public static final short OPCODE_1310 = 0x1310;
    public static final short OPCODE_1311 = 0x1311;

    /**
     * Declared as int rather than short because the value exceeds the short maximum of 0x7FFF.
     * Narrowing it to short would keep only the low 16 bits, 0x0004.
     */
    public static final int VENDOR_OPCODE_MODEL = 0x07D00004;
    /**
     * Same value as OPCODE_1311, under a second name.
     */
    public static final int OPCODE_1311_ALIAS = OPCODE_1311;

    /**
     * Only logs the id as four upper-case hex digits and always returns null. Ids above 0xFFFF
     * print with more digits.
     */
    public static SigModel logModelId(int modelId) {
        // Locale.US keeps the hex digits in ASCII whatever the device locale is. %04X pads with
        // zeros, so 0x1A prints as 001A, and a negative id prints as its 32-bit two's complement,
        // for example -1 gives FFFFFFFF.
        MeshLogger.logVerbose(SigMeshConstants.TAG, "Model ID: " + String.format(Locale.US, "%04X", modelId));
        return null;
    }

    // The top two bits of the first byte must be 1, 2 or 3
    public static boolean isValidFrame(byte[] data) {
        // The mask keeps bits 7 and 6; for example 0x80 gives 2 and 0x3F gives 0, which fails. An
        // empty array throws ArrayIndexOutOfBoundsException.
        int type = (data[0] & 0xC0) >> 6;
        // The shifted value can only be 0 to 3, so 0 is the only rejected case and this equals a
        // nonzero check on the top two bits. A null array throws NullPointerException.
        return type == 1 || type == 2 || type == 3;
    }
}
