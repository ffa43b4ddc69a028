/*
 * Gives one TimerTask, or an error code followed by its message.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.TimerTask;

public interface IGetTimerWithTaskCallback {
    void onSuccess(TimerTask timerTask);

    void onError(String errorCode, String errorMsg);
}
