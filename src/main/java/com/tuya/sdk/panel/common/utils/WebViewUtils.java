/*
 * Builds cache paths and a content URI string for web panels, checks whether a panel's index.html
 * exists, and switches an Activity window in or out of full screen. The web root is the deletable
 * cache directory plus "h5", returned by both localHtmlStoragePath and h5UIStoragePath(). Every
 * web panel starts from uiPath/index.html.
 */
package com.tuya.sdk.panel.common.utils;

import android.app.Activity;
import android.view.WindowManager;

import com.tuya.sdk.panel.common.provider.TuyaGWDetailContentProvider;

import java.io.File;

public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    public static boolean isH5UIExists(String uiPath) {
        // A panel counts as present when root/uiPath/index.html exists; no size check is made.
        String filePath = localHtmlStoragePath() + File.separator + h5UIStartPath(uiPath);
        File file = new File(filePath);
        return file.exists();
    }

    public static String generateH5CacheFilePath(String uiPath) {
        return TuyaGWDetailContentProvider.WEB_CACHE_PREFIX_PATH
                + File.separator + uiPath;
    }

    public static String h5UIStartPath(String uiPath) {
        return uiPath + File.separator + "index.html";
    }

    /**
     * Joins a fixed content authority with uiPath/index.html, e.g. "abc" ends in
     * "/abc/index.html".
     */
    public static String loadPath(String uiPath) {
        return "content://com.tuya.smart" + File.separator + h5UIStartPath(uiPath);
    }

    public static String h5UIStoragePath(String uiPath) {
        return h5UIStoragePath() + File.separator + uiPath;
    }

    public static String h5UIStoragePath() {
        return StorageUtil.getTuyaDeletableCacheDirectory() + "h5";
    }

    public static String localHtmlStoragePath() {
        return StorageUtil.getTuyaDeletableCacheDirectory() + "h5";
    }


    /**
     * Sets or clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together, so the window either
     * hides the status bar and draws past its limits or undoes both.
     */
    public static void fullScreen(Activity activity, boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(lp);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(attr);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
