/*
 * Checks whether a permission is granted to the SDK's application package.
 */
package com.tuya.sdk.bluetooth;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

public class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();

        L.d("tuya", "package:" + TuyaSdk.getApplication().getPackageName());
        // Only the PackageManager comes from context; the package checked is always the TuyaSdk
        // application's, whatever context is passed.
        return pm.checkPermission(permission, TuyaSdk.getApplication().getPackageName()) == PackageManager.PERMISSION_GRANTED;

    }
}
