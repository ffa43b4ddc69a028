/*
 * Build constants for the lighting group module: debug off, release build type, empty flavor,
 * version code 1 and name "1.0"; legacy and current package names match.
 */
package com.tuya.sdk.lighting_sdk;

public final class LightingGroupConfig {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.tuya.smart.lighting.group";

  @Deprecated
  public static final String LEGACY_PACKAGE_NAME = "com.tuya.smart.lighting.group";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";
}
