/*
 * Screen contract for the timer list: the presenters push fetched timers through update and read
 * getTitleColorSegment when opening the editor.
 */
package com.tuya.sdk.panel.alarm.view;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

import java.util.ArrayList;

public interface IAlarmListView {
    void update(ArrayList<AlarmTimerBean> timerBeanList);

    void delete(AlarmTimerBean timerBean);

    void updateListSwitchButton(AlarmTimerBean timerBean);

    int getTitleColorSegment();
}
