/*
 * Build constants for the library: release build, debug off, version code 1 named 1.0 and an empty
 * flavor. The deprecated PACKAGE_NAME equals LIB_PACKAGE.
 */
package com.tuya.sdk.geofence;

public final class GeoFenceLibConstants {
  public static final String BUILD_TYPE = "release";
  @Deprecated
  public static final String PACKAGE_NAME = "com.tuya.sdk.geofencelib";
  public static final String LIB_PACKAGE = "com.tuya.sdk.geofencelib";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String FLAVOR = "";
}
