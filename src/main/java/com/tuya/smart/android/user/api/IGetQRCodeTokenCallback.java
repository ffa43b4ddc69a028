/*
 * Delivers a token on success, or an error code with its message.
 */
package com.tuya.smart.android.user.api;

public interface IGetQRCodeTokenCallback {

    void onSuccess(String token);

    void onError(String code, String error);
}
