/*
 * Version constants and one check that accepts a version string either through checkHgwVersion
 * against 3.2f or as the exact text "1.1".
 */
package com.tuya.sdk.hardware;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.TuyaUtil;

public class HgwVersionUtils {
    public static final float VERSION_1_0 = 1.0f;
    public static final String VERSION_1_1_STR = "1.1";
    public static final float VERSION_1_1 = 1.1f;
    public static final float VERSION_3_1 = 3.1f;
    public static final float VERSION_3_2_A = 3.2f;
    public static final float VERSION_3_2_B = 3.2f;
    public static final float VERSION_3_3 = 3.3f;
    public static final float VERSION_3_4 = 3.4f;

    /**
     * 判断是否是 3.2以上版本 或者 1.1版本
     */
    public static boolean isVersionSupported(String version) {
        // The second test is exact text equality, so "1.1" passes even when the first test fails,
        // while "1.10" depends on checkHgwVersion alone.
        return TuyaUtil.checkHgwVersion(version, VERSION_3_2_A) || TextUtils.equals(version, VERSION_1_1_STR);
    }
}
