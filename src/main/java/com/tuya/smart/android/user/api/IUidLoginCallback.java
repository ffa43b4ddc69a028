/*
 * Delivers a UserRespBean on success, or an error code with its message.
 */
package com.tuya.smart.android.user.api;

import com.tuya.smart.interior.bean.UserRespBean;

public interface IUidLoginCallback {

    void onSuccess(UserRespBean user);

    void onError(String code, String error);
}
