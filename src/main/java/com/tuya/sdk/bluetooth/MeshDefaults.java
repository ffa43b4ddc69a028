/*
 * Holds one shared int constant with value zero, inlined at compile time.
 */
package com.tuya.sdk.bluetooth;

public class MeshDefaults {
    public static final int DEFAULT_VALUE = 0;

}
