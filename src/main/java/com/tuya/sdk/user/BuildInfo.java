package com.tuya.sdk.user;

/**
 * Constants fixed at build time for a release build; the current and legacy package names are
 * identical, so either resolves to the same package.
 */
public final class BuildInfo {
  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;
  /** Current package name. */
  public static final String PACKAGE_NAME = "com.tuya.sdk.user";
  /** Old package name. */
  @Deprecated public static final String LEGACY_PACKAGE_NAME = "com.tuya.sdk.user";
  /** Build type ('debug' or 'release'). */
  public static final String BUILD_TYPE = "release";
  /** Build flavor. */
  public static final String FLAVOR = "";
  /** Android version code. */
  public static final int VERSION_CODE = 9;
  /** Android version name. */
  public static final String VERSION_NAME = "3.19.1";
}
