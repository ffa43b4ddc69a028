/*
 * Gives a list of AlarmTimerBean timers, or an error code followed by its message.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

import java.util.ArrayList;

public interface IGetGroupAlarmCallback {
    void onSuccess(ArrayList<AlarmTimerBean> bizResult);

    void onError(String errorCode, String errorMsg);
}
