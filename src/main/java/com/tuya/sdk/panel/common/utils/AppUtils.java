/*
 * Reads the host app's version name and label from the package manager for the running context.
 */
package com.tuya.sdk.panel.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host app's name and version.
 */
public class AppUtils {
    public static String getVersionName(Context context) {
        try {
            // Looks up the app's own package, flags 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version.
            return "";
        }
    }

    public static String getAppName(Context context) {
        // valueOf turns the CharSequence label into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
