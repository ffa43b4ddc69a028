package com.tuya.sdk.panel.event;

import com.tuya.sdk.panel.event.type.AlarmTimerEventModel;

/**
 * EventBusObserver for alarmTimer add/modify/delete action routine
 *
 * @see EventSender
 */
public interface AlarmTimerEvent {
    /**
     * Receives the model posted by EventSender for any timer add, modify or delete; the model
     * carries no action kind.
     */
    void onEvent(AlarmTimerEventModel mAlarmTimerEventModel);
}
