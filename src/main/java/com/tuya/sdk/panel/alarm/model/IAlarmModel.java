/*
 * Contract for a model that refreshes, deletes and switches timers on or off. Implementations
 * report each outcome to a handler with the message codes 95 to 100.
 */
package com.tuya.sdk.panel.alarm.model;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

public interface IAlarmModel {
    /**
     * 刷新数据
     *
     * @param devId 设备id 或者 GwId
     */
    void refreshData(String devId);

    /**
     * 删除定时器
     */
    void deleteTimer(AlarmTimerBean alarmTimerBean);

    /**
     * 编辑定时器
     *
     * @param status         定时器状态
     */
    void modifyTimer(AlarmTimerBean alarmTimerBean, int status);

    public static final int MSG_MODIFY_TIMER_SUCCESS = 95;
    public static final int MSG_MODIFY_TIMER_FAIL = 96;
    public static final int MSG_DELETE_SUCCESS = 97;
    public static final int MSG_DELETE_FAIL = 98;
    public static final int MSG_REFRESH_DATA = 99;
    public static final int MSG_REFRESH_DATA_FAIL = 100;

    /**
     * Bundle key under which a MSG_REFRESH_DATA message carries the ArrayList of AlarmTimerBean
     * built from the loaded timers.
     */
    public static final String KEY_REFRESH_DATA = "key_refresh_data";
}
