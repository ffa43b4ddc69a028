/*
 * Reports whether the SDK application's package holds a given permission; the passed context's own
 * package is not checked.
 */
package com.tuya.sdk.tuyamesh.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

public class PermissionUtil {

    public static boolean checkIsRegistPer(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        L.d("tuya", "package:" + TuyaSdk.getApplication().getPackageName());
        // 0 is PackageManager.PERMISSION_GRANTED, and any other result counts as not held.
        boolean isRegist = 0 == pm.checkPermission(permission, TuyaSdk.getApplication().getPackageName());
        return isRegist;
    }

}
