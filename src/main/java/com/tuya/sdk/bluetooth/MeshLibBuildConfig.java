/*
 * Build constants for the mesh library module: a release build, debugging off, empty flavor,
 * version code 1 and version name "1.0".
 */
package com.tuya.sdk.bluetooth;

public final class MeshLibBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tuya.smart.meshlib";
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "com.tuya.smart.meshlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
