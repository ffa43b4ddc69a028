package com.syteno.stencil.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks runtime permissions of an activity and reads a permission request's answer.
 */
public class CheckPermissionUtils {
    private final Activity mActivity;

    public CheckPermissionUtils(Activity activity) {
        mActivity = activity;
    }

    public boolean hasPermission(String permission) {
        // Before Android 6.0 (API 23), permissions are granted at install, so this answers true
        // without checking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every permission asked for was granted.
     */
    public boolean onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // An empty result comes back when the request was interrupted, so it counts as refused.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
