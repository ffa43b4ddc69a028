/*
 * Adapts the User result of a login request to the caller's ILoginCallback, which it reads from
 * the PasswordLoginTokenListener given at construction. On success it runs
 * LoginModel.onLoginSuccess with the returned user before it notifies the callback. On failure it
 * forwards the response's error code and message.
 */
package com.tuya.sdk.user;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;

public class LoginResultListener implements Business.ResultListener<User> {
    public final PasswordLoginTokenListener listener;

    public LoginResultListener(PasswordLoginTokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(BusinessResponse error, User result, String api) {
        // The callback is read from the token listener each time a result arrives, not copied in
        // the constructor.
        ILoginCallback loginCallback = listener.callback;
        if(loginCallback != null) {
            loginCallback.onError(error.getErrorCode(), error.getErrorMsg());
        }
    }

    @Override
    public void onSuccess(BusinessResponse response, User result, String api) {
        LoginModel.onLoginSuccess(result);
        ILoginCallback loginCallback = listener.callback;
        if(loginCallback != null) {
            loginCallback.onSuccess(result);
        }
    }
}
