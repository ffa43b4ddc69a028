/*
 * Defines the string keys for project, area, device, group and scene-linkage actions, and
 * IdentityActionMap gives each one a treatment. Each constant's value is identical to its name.
 */
package com.tuya.sdk.lighting_sdk;

public class LightingActionKeys {

    /**
     * 工程相关
     * */

    public static final String PROJECT_ADD = "PROJECT_ADD";
    public static final String PROJECT_DEL = "PROJECT_DEL";
    //可以修改工程相关属性（如工程名称）
    public static final String PROJECT_INFO_EDIT = "PROJECT_INFO_EDIT";


    /**
     * 空间相关
     * */

    public static final String AREA_ADD = "AREA_ADD";
    /**
     * AREA_EDIT, PROJECT_INFO_EDIT, DEVICE_SUB_INFO_EDIT and GROUP_SUB_EDIT are the keys mapped to
     * VIEW in IdentityActionMap.
     */
    public static final String AREA_EDIT = "AREA_EDIT";
    public static final String AREA_DEL = "AREA_DEL";

    public static final String AREA_QUICK_SWITCH = "AREA_QUICK_SWITCH";
    public static final String THRESHOLD_EDIT = "THRESHOLD_EDIT";


    /**
     * 设备相关
     * */

    public static final String DEVICE_ADD = "DEVICE_ADD";


    /**
     * 空间的设备子项相关
     * */

    public static final String DEVICE_SUB_INFO_EDIT = "DEVICE_SUB_INFO_EDIT";

    public static final String GROUP_SUB_ADD = "GROUP_SUB_ADD";
    public static final String GROUP_SUB_EDIT = "GROUP_SUB_EDIT";
    public static final String GROUP_SUB_DEL = "GROUP_SUB_DEL";
    /**
     * Sits among the group keys and is mapped to HIDE, like the add and delete keys.
     */
    public static final String NON_ASSIGN_ACTION = "NON_ASSIGN_ACTION";


    public static final String DEVICE_DEL = "DEVICE_DEL";


    /**
     * 智能联动相关
     * */

    public static final String SMART_ADD = "SMART_ADD";
    /**
     * This key and the two after it are the only ones mapped to TIP in IdentityActionMap.
     */
    public static final String SMART_LIST_TIP_EDIT = "SMART_LIST_TIP_EDIT";
    public static final String SMART_ONE_CLICK_GO = "SMART_ONE_CLICK_GO";
    public static final String SMART_AUTO_TIMER_CTRL = "SMART_AUTO_TIMER_CTRL";

}
