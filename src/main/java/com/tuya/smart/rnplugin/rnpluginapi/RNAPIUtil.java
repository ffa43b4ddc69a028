package com.tuya.smart.rnplugin.rnpluginapi;

/**
 * The version of the panel script interface that this app offers; the cloud picks panel packages
 * built for it.
 */
public class RNAPIUtil {
    /**
     * Changing this changes which panel packages the cloud serves.
     */
    private static final String APP_RN_VERSION = "5.30";

    public static String getAPPRNVersion() {
        return APP_RN_VERSION;
    }
}
