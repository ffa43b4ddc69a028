package com.tuya.smart.android.common.utils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TuyaUtil {
    /** The version number of "3.3" or "3.3a" style versions; 0 when there is none. */
    private static float versionOf(String version) {
        if (version == null) {
            return 0f;
        }
        Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(version);
        return m.find() ? Float.parseFloat(m.group()) : 0f;
    }

    /** True when the gateway version is the given one or later. */
    public static boolean checkHgwVersion(String version, float target) {
        return versionOf(version) >= target;
    }

    /** True when the gateway version is before the given one; an unknown version is not. */
    public static boolean checkHgwLastVersion(String version, float target) {
        return version != null && versionOf(version) < target;
    }

    /** True when the protocol version is before the given one; an unknown version is not. */
    public static boolean checkPvLastVersion(String pv, float target) {
        return pv != null && versionOf(pv) < target;
    }

    public static String getLang(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getApplicationName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
