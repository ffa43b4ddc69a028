/*
 * Build constants for the Tuya mesh module: release build type, debugging disabled, no flavor,
 * version code 1, version name "1.0".
 */
package com.tuya.sdk.bluetooth;

public final class TuyaMeshBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tuya.smart.tuyamesh";
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "com.tuya.smart.tuyamesh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
