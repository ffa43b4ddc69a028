/*
 * Build-time constants for the release build of this module. Both package-name fields hold the
 * same value, and DEBUG is false.
 */
package com.tuya.sdk.lighting_sdk;

public final class LightingProjectConstants {
  // Fields from build type: release
  public static final String PACKAGE_NAME = "com.tuya.smart.lighting.sdk.project";
  /**
   * @deprecated Use {@link #PACKAGE_NAME} instead
   */
  @Deprecated
  public static final String LEGACY_PACKAGE_NAME = "com.tuya.smart.lighting.sdk.project";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  /**
   * VERSION_CODE and VERSION_NAME are fixed values for this build.
   */
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
