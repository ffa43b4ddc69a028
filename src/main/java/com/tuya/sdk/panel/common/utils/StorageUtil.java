package com.tuya.sdk.panel.common.utils;

import com.tuya.smart.sdk.TuyaSdk;

import java.io.File;

/**
 * The SDK's cache folders in the app's cache directory; the deletable one ends with a separator.
 */
public class StorageUtil {
    public static String getTuyaCacheDirectory() {
        // No trailing separator; the folder is not created here.
        return TuyaSdk.getApplication().getCacheDir().getAbsolutePath() + File.separator + "tuya";
    }

    public static String getTuyaDeletableCacheDirectory() {
        // Ends with a separator, so a name such as FONTS_PATH is appended directly.
        return getTuyaCacheDirectory() + File.separator + "deletable" + File.separator;
    }
}
