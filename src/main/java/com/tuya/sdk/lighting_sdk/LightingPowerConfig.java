package com.tuya.sdk.lighting_sdk;

/**
 * Build constants for the power module; DEBUG is false and the version is fixed at 1 / "1.0".
 */
public final class LightingPowerConfig {
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME = "com.tuya.lighting_power";

  @Deprecated
  public static final String LEGACY_PACKAGE_NAME = "com.tuya.lighting_power";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0";
}
