/*
 * Holds constant string keys for panel parameters, plus the two string values used for the
 * virtual-device flag; it has no behaviour of its own.
 */
package com.syteno.stencil.extra;

public class TYRCTSmartPanelExtra {
    public static final String EXTRA_SHARE = "share";
    /**
     * The stored key text is "ble_address", which differs from the constant's name.
     */
    public static final String EXTRA_BLE_UUID = "ble_address";
    public static final String EXTRA_GWID = "gwId";
    public static final String EXTRA_DEVID = "devId";
    public static final String EXTRA_MESHID = "meshId";
    public static final String EXTRA_UIPATH = "uiPath";
    /**
     * Same key text as EXTRA_IS_VDEVICE, so both constants address the same entry.
     */
    public static final String EXTRA_IS_TASTE_DEVICE = "isVDevice";
    public static final String EXTRA_DEBUG = "debug";

    //体验设备参数
    public static final String EXTRA_IS_VDEVICE = "isVDevice";
    /**
     * The flag is text "1" or "0", not a boolean, so compare with equals against these constants.
     */
    public static final String VALUE_IS_VDEVICE = "1";
    public static final String VALUE_IS_NOT_VDEVICE = "0";

    public static final String EXTRA_IS_SPLIT = "is_split";

    public static final String EXTRA_UIID = "uiid";
    public static final String EXTRA_UI_VERSION = "uiVERSION";
    public static final String EXTRA_NEED_CAMERA = "needCamera";


}
