package com.tuya.sdk.tuyamesh.utils;

import com.tuya.sdk.sigmesh.util.ByteHelper;

/**
 * Hex strings and bytes.
 */
public class HexUtil {

    /**
     * Case comes from ByteHelper; SigMeshUtil.bytesToHex uppercases it.
     */
    public static String bytesToHexString(byte[] bytes) {
        return ByteHelper.bytesToHexString(bytes);
    }

    public static byte[] hexStringToBytes(String hex) {
        return ByteHelper.hexStringToBytes(hex);
    }
}
