/*
 * Mutable carrier for one AlarmTimerBean; EventSender fills it through the setter before posting
 * it on the event bus.
 */
package com.tuya.sdk.panel.event.type;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

public class AlarmTimerEventModel {
    private AlarmTimerBean alarmTimerBean;

    public AlarmTimerBean getAlarmTimerBean() {
        return alarmTimerBean;
    }

    public void setAlarmTimerBean(AlarmTimerBean alarmTimerBean) {
        this.alarmTimerBean = alarmTimerBean;
    }
}
