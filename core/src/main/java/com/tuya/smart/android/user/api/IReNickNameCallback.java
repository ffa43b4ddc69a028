/*
 * Callback with no success payload; onError carries a code and message.
 */
package com.tuya.smart.android.user.api;

public interface IReNickNameCallback {
    void onSuccess();

    void onError(String code, String error);
}
