/*
 * Key names and integer type codes shared by the panel code. The EXTRA_ strings name values such
 * as the device, home, group, mesh, location, UI path and debug flag, and two int codes mark the
 * panel type.
 */
package com.tuya.sdk.panel.config;

public final class Constants {
    //设备id
    public static final String EXTRA_DEVICE_ID = "devId";

    //家庭id
    public static final String EXTRA_HOME_ID = "home_id";

    public static final String EXTRA_GROUP_ID = "extra_group_id";

    public static final String EXTRA_MESH_ID = "meshId";

    //设备面板类型
    public static final int WIFI_DEVICE = 1;

    public static final int WIFI_GROUP = 2;


    public static final String EXTRA_BLE_UUID = "ble_address";

    public static final String EXTRA_UIPATH = "uiPath";

    public static final String EXTRA_LOCATION_LAT = "lat";

    public static final String EXTRA_LOCATION_LON = "lon";

    public static final String EXTRA_IS_UNIVERSAL_PANEL = "isUniversalPanel";

    public static final String EXTRA_DEBUG = "debug";

    public static final String FONTS_ICON_NAME = "fonts_icon_name";

}
