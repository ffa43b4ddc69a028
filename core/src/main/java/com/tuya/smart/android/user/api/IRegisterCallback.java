/*
 * Register outcome: onSuccess receives a User; onError a code and message.
 */
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface IRegisterCallback {
    void onSuccess(User user);

    void onError(String code, String error);
}
