/*
 * Gives an int result, or an error code followed by its message.
 */
package com.tuya.smart.sdk.api;

public interface ICreateGroupAlarmCallback {
    void onSuccess(int bizResult);

    void onError(String errorCode, String errorMsg);
}
