/*
 * Fixed build constants. DEBUG is a compile-time false, so any branch guarded by it is removed by
 * the compiler.
 */
package com.tuya.sdk.lighting_sdk;

public final class LightingBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tuya.smart.lighting.user";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /**
     * Holds the same package string as APPLICATION_ID.
     */
    @Deprecated
    public static final String USER_PACKAGE_DEPRECATED = "com.tuya.smart.lighting.user";
}
