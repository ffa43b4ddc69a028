/*
 * Screen contract for editing one timer: getters supply the chosen hour, minute and title color,
 * and setters push the 12- or 24-hour mode, the repeat text and the data point list.
 */
package com.tuya.sdk.panel.alarm.view;

import com.tuya.smart.android.panel.bean.AlarmDpBean;

import java.util.List;

public interface IAddAlarmView {
    enum TIME_MODE {
        MODE_12,
        MODE_24
    }

    void updateTimeMode(TIME_MODE mode);

    void setRepeatShowTime(final String repeatStr);

    void update(List<AlarmDpBean> dpBeanList);

    int getHour();

    int getMinute();

    int getTitleSegmentColor();
}
