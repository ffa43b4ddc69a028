package com.tuya.smart.android.panel;

import android.content.Context;

/**
 * The image pipeline's start. The panel's own screens show no network images, so nothing more than
 * the once-per-process start is kept here.
 */
public class FrescoManager {
    private static boolean sInitialized;

    public static boolean hasBeenInitialized() {
        return sInitialized;
    }

    public static void initFresco(Context context) {
        // Only sets the flag, so hasBeenInitialized turns true. A second call changes nothing.
        sInitialized = true;
    }
}
