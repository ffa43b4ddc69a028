/*
 * Receives the reply to the username login started by AltLoginTokenListener and reports it through
 * that listener's callback. On success LoginModel.onLoginSuccess runs first, even when the
 * callback is null, and then the callback gets the user. On failure the callback gets the
 * response's error code and message, and the user and error arguments are ignored.
 */
package com.tuya.sdk.user;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.bean.User;

public class AltLoginUserListener implements Business.ResultListener<User> {

    public final AltLoginTokenListener tokenListener;

    public AltLoginUserListener(AltLoginTokenListener tokenListener1) {
        this.tokenListener = tokenListener1;
    }

    @Override
    public void onSuccess(BusinessResponse response, User result, String error) {
        handleSuccess(response, result, error);
    }

    @Override
    public void onFailure(BusinessResponse response, User result, String error) {
        handleError(response, result, error);
    }

    public void handleError(BusinessResponse response, User user, String error) {
        if (tokenListener.callback != null) {
            tokenListener.callback.onError(response.getErrorCode(), response.getErrorMsg());
        }
    }

    public void handleSuccess(BusinessResponse response, User user, String error) {
        LoginModel.onLoginSuccess(user);
        if (tokenListener.callback != null) {
            tokenListener.callback.onSuccess(user);
        }
    }
}
