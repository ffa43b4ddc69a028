/*
 * Reports success, or failure with an error code and its message.
 */
package com.tuya.smart.android.user.api;

public interface ICheckAccountCallback {

    void onSuccess();

    void onError(String code, String error);
}
