package com.tuya.sdk.lighting_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class SdkConstants {
  /**
   * Generated at build time; edits are overwritten, so change the build configuration instead.
   */
  public static final String LIBRARY_PACKAGE = "com.tuya.smart.lighting.sdk.core";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.tuya.smart.lighting.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
    /**
     * False in this release build, so any debug-only paths keyed on it stay off.
     */
    public static final boolean DEBUG = false;
}
