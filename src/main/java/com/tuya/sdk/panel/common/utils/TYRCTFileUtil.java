/*
 * Builds cache paths for downloaded panel bundles, language files and the icon font, and checks or
 * clears them on disk. Bundle directories sit under a root of the deletable cache directory plus
 * "rn". Each directory is named uiId, app version and ui version joined by underscores, and holds
 * main.jsbundle. A panel counts as present only when its directory exists and holds a non-empty
 * bundle. A "tmp/uiId" directory under the bundle root or the web root is deleted only when it has
 * entries. Language files are named by version inside a per-product folder, and the font file sits
 * in a fonts folder.
 */
package com.tuya.sdk.panel.common.utils;

import com.tuya.sdk.panel.common.provider.TuyaGWDetailContentProvider;

import java.io.File;

public class TYRCTFileUtil {

    private static final String TAG = "TYRCTFileUtil";
    /**
     * jsbundle 文件名
     */
    public static final String BUNDLE = "main.jsbundle";

    /**
     * main javascript 文件名
     */
    private static final String MAIN = "main";

    /**
     * 多语言文件格式
     */
    private static final String I18N = ".txt";
    private static final String ICONFONT = "iconfont.ttf";

    private TYRCTFileUtil() {

    }

    /**
     * 判断本地缓存是否存在jsbundle文件
     *
     * @param uiPath
     * @return
     */
    @Deprecated
    public static boolean isRNUIExists(String uiPath) {
        // Takes uiPath as the directory name under the bundle root, without building it from ids
        // and versions.
        String filePath = RNUIStoragePath(uiPath);
        File file = new File(filePath);
        String mainJsBundle = RNUIStartPath(filePath);
        File mainJsBundleFile = new File(mainJsBundle);
        return file.exists() && mainJsBundleFile.exists() && mainJsBundleFile.length() > 0;
    }

    /**
     * Directory name order is uiId, app version, ui version, e.g. ("abc", "1.0", "5") gives
     * "abc_5_1.0".
     */
    public static boolean isRNUIExists(String uiId, String uiVersion, String appRnVersion) {
        String fileDirName = generateRNFileDirName(uiId, uiVersion, appRnVersion);
        String filePath = rnUIStoragePath(fileDirName);
        File file = new File(filePath);
        String mainJsBundle = rnUIStartPath(filePath);
        File mainJsBundleFile = new File(mainJsBundle);
        // An empty main.jsbundle counts as missing, so a partly written file does not pass.
        return file.exists() && mainJsBundleFile.exists() && mainJsBundleFile.length() > 0;
    }

    public static void checkRNsUI(String uiId) {
        String filePath = rnUIStoragePath("tmp/" + uiId);
        File file = new File(filePath);
        // listFiles returns null when the path is missing or not a directory, so only a directory
        // with at least one entry is deleted.
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            FileUtil.delete(new File(filePath));
        }
    }

    /**
     * 根据uiPath获取jsbundle缓存的全路径
     *
     * @param uiPath
     * @return
     */
    public static String rnUIStoragePath(String uiPath) {
        return localHtmlStoragePath() + File.separator + uiPath;
    }

    /**
     * 加载jsbundle路径
     *
     * @param uiPath
     * @return
     */
    public static String rnUIStartPath(String uiPath) {
        return uiPath + File.separator + BUNDLE;
    }

    /**
     * 获取本地RN存放的根目录
     *
     * @return
     */
    public static String localHtmlStoragePath() {
        return StorageUtil.getTuyaDeletableCacheDirectory()
                + File.separator + "rn";
    }

    public static String RNUIStoragePath(String uiPath) {
        return localHtmlStoragePath() + File.separator + uiPath;
    }

    public static String RNUIStoragePath() {
        return localHtmlStoragePath();
    }

    /**
     * E.g. uiPath "abc_5_1.0" gives root/abc_5_1.0/main.jsbundle.
     */
    public static String RNUIMainPath(String uiPath) {
        return localHtmlStoragePath() + File.separator + RNUIStartPath(uiPath);
    }

    public static String RNUIJSMainPath(String uiPath) {
        return localHtmlStoragePath() + File.separator + uiPath + File.separator + MAIN;
    }

    public static void checkTheUi(String ui, boolean isRN) {
        // The id is the text before the first underscore, e.g. "abc_5_1.0" gives "abc"; with no
        // underscore the whole string is used.
        String uiId = ui.split("_")[0];
        String filePath = isRN ? RNUIStoragePath("tmp/" + uiId) : WebViewUtils.h5UIStoragePath("tmp/" + uiId);

        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            FileUtil.delete(new File(filePath));
        }
    }

    public static String generateRNFileDirName(String uiId, String uiVersion, String appRNVersion) {
        return uiId + "_" + appRNVersion + "_" + uiVersion;
    }

    public static String RNUIStartPath(String uiPath) {
        return uiPath + File.separator + BUNDLE;
    }

    public static boolean isI18nExists(String productId, long version) {
        String filePath = getI18nFileName(productId, version);
        File file = new File(filePath);
        return file.exists();
    }

    public static String getI18nFileName(String productId, long version){
        // getI18nPath already ends with a separator, so version 3 for product "p1" gives
        // .../p1/3.txt.
        return getI18nPath(productId) + version + I18N;
    }

    public static String getI18nPath(String productId) {
        return StorageUtil.getTuyaDeletableCacheDirectory()
                + TuyaGWDetailContentProvider.TYRCT_I18N_PATH + File.separator + productId + File.separator;
    }

    public static String getFontsPath() {
        return StorageUtil.getTuyaDeletableCacheDirectory() + TuyaGWDetailContentProvider.FONTS_PATH + File.separator;
    }

    public static String getFontsFileName() {

        return getFontsPath() + ICONFONT;
    }

    /**
     * Removes the cached font file and clears the stored "fonts_icon_name" preference, so the two
     * stay in step.
     */
    public static void deleteFontsFile() {
        FileUtil.deleteFileSafely(new File(getFontsFileName()));
        SharedPreferencesUtils.setParam("fonts_icon_name", "");
    }


}
