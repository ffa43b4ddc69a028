/*
 * Posts alarm timer changes on the TuyaSdk event bus: each public method wraps the bean in a new
 * AlarmTimerEventModel and hands it to send. Add, delete and modify build identical models, so
 * subscribers cannot tell which action occurred from the event itself.
 */
package com.tuya.sdk.panel.event;

import com.tuya.sdk.panel.event.type.AlarmTimerEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.device.bean.AlarmTimerBean;

/**
 * event sender for event bus
 */

public class EventSender {

    /**
     * send for add timer
     *
     * @param alarmTimerBean
     */
    public static void addTimer(AlarmTimerBean alarmTimerBean) {
        AlarmTimerEventModel alarmTimerEventModel = new AlarmTimerEventModel();
        alarmTimerEventModel.setAlarmTimerBean(alarmTimerBean);
        send(alarmTimerEventModel);
    }

    /**
     * send for delete timer
     *
     * @param alarmTimerBean
     */
    public static void deleteTimer(AlarmTimerBean alarmTimerBean) {
        AlarmTimerEventModel alarmTimerEventModel = new AlarmTimerEventModel();
        alarmTimerEventModel.setAlarmTimerBean(alarmTimerBean);
        send(alarmTimerEventModel);
    }

    /**
     * send for modify timer
     *
     * @param alarmTimerBean
     */
    public static void modifyTimer(AlarmTimerBean alarmTimerBean) {
        AlarmTimerEventModel alarmTimerEventModel = new AlarmTimerEventModel();
        alarmTimerEventModel.setAlarmTimerBean(alarmTimerBean);
        send(alarmTimerEventModel);
    }

    /**
     * Posts any object; the bus delivers it to subscribers registered for its type.
     */
    protected static void send(Object eventModel) {
        TuyaSdk.getEventBus().post(eventModel);
    }
}
