/*
 * Shared constants: the placeholder mesh name matched by name searches, and a 16-byte default key.
 */
package com.tuya.sdk.bluetooth;

public class MeshConstants {

    public static final String OUT_OF_MESH_NAME = "out_of_mesh";

    public static final byte[] DEFAULT_KEY = StringBytesUtil.toFixedBytes("123456", 16);


}
