/*
 * Fixed build constants for this library: release build type, debug off, no flavor, its package
 * name, and version code and name.
 */
package com.tuya.sdk.bluetooth;

public final class BluetoothBuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE = "com.tuya.blelib";
    @Deprecated
    public static final String APPLICATION_ID = "com.tuya.blelib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
