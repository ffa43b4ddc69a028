package com.tuya.sdk.panel.common.provider;

/**
 * Folder names under the deletable cache directory (which ends with a separator).
 */
public class TuyaGWDetailContentProvider {
    public static final String FONTS_PATH = "fonts";
    public static final String TYRCT_I18N_PATH = "i18n";
    /**
     * A URI scheme prefix, not a folder name like the two above.
     */
    public static final String WEB_CACHE_PREFIX_PATH = "file://";
}
