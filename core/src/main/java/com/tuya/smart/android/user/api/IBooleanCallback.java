/*
 * Completion callback without payload: onSuccess, or onError with code and message.
 */
package com.tuya.smart.android.user.api;

public interface IBooleanCallback {
    void onSuccess();

    void onError(String code, String error);
}
