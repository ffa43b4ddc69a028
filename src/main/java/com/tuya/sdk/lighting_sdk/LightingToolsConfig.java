package com.tuya.sdk.lighting_sdk;

/**
 * Build constants for the tools module; the legacy package name matches the current one.
 */
public final class LightingToolsConfig {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.tuya.lighting_tools";

  @Deprecated
  public static final String LEGACY_PACKAGE_NAME = "com.tuya.lighting_tools";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";
}
