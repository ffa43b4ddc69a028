/*
 * Contract for a model that adds or edits a timer described by an AlarmTimerWrapperBean, reporting
 * through one success code and one failure code per operation.
 */
package com.tuya.sdk.panel.alarm.model;

import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;

public interface IAlarmSettingModel {
    /**
     * 创建定时器
     */
    void addTimer(AlarmTimerWrapperBean alarmTimerWrapperBean);

    /**
     * 编辑定时器
     */
    void editTimer(AlarmTimerWrapperBean alarmTimerWrapperBean);

    public static final int MSG_ADD_TIMER_SUCCESS = 12;
    public static final int MSG_ADD_TIMER_FAIL = 13;
    public static final int MSG_EDIT_TIMER_SUCCESS = 14;
    public static final int MSG_EDIT_TIMER_FAIL = 15;
}
