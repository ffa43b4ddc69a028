/*
 * Logout outcome: onSuccess, or onError carrying a code and message.
 */
package com.tuya.smart.android.user.api;

public interface ILogoutCallback {
    void onSuccess();

    void onError(String code, String error);
}
