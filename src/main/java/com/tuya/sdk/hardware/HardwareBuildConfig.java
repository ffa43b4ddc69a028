/*
 * Fixed build constants: release build, DEBUG off, empty flavor, version code 1 named 1.0; the
 * legacy package name equals the current one.
 */
package com.tuya.sdk.hardware;

public final class HardwareBuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.tuya.sdk.hardware";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  @Deprecated
  public static final String PACKAGE_NAME_LEGACY = "com.tuya.sdk.hardware";
}
