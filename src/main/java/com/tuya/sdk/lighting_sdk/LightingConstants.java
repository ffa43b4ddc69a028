/*
 * Compile-time build constants for this module. PACKAGE_NAME and the deprecated
 * LEGACY_PACKAGE_NAME hold the same string, and DEBUG is false.
 */
package com.tuya.sdk.lighting_sdk;

/**
 * 构建相关常量
 */
public final class LightingConstants {
    public final static boolean DEBUG = false;
    public final static String PACKAGE_NAME = "com.tuya.smart.lighting.sdk.identity";

    /**
     * @deprecated use field <code>PACKAGE_NAME</code>
     */
    @Deprecated
    public final static String LEGACY_PACKAGE_NAME = "com.tuya.smart.lighting.sdk.identity";

    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 1;
    public final static String VERSION_NAME = "1.0";
}
