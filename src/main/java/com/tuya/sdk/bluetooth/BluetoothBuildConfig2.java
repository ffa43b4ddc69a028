/*
 * Compile-time constants for this module: a release build with debugging off, no flavor, version
 * code 1 and version name "1.0".
 */
package com.tuya.sdk.bluetooth;

public final class BluetoothBuildConfig2 {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tuya.smart.bluetooth";
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "com.tuya.smart.bluetooth";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
