/*
 * Turns the Boolean reply of the password check started by CheckAccountTokenListener into a call
 * on that listener's callback. A true result is reported as success, while a false result is
 * reported as an error with the response's code and message, just like a failed request.
 */
package com.tuya.sdk.user;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

public class CheckAccountResultListener implements Business.ResultListener<Boolean> {

    public final CheckAccountTokenListener tokenListener;

    public CheckAccountResultListener(CheckAccountTokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    @Override
    public void onSuccess(BusinessResponse response, Boolean result, String error) {
        handleSuccess(response, result, error);
    }

    @Override
    public void onFailure(BusinessResponse response, Boolean result, String error) {
        handleError(response, result, error);
    }

    public void handleError(BusinessResponse response, Boolean result, String error) {
        if (tokenListener.callback != null) {
            tokenListener.callback.onError(response.getErrorCode(), response.getErrorMsg());
        }
    }

    public void handleSuccess(BusinessResponse response, Boolean result, String error) {
        // With no callback, the result is discarded whether it is true or false.
        if (tokenListener.callback != null) {
            if (result) {
                tokenListener.callback.onSuccess();
            } else {
                // A false result reuses the response's error code and message, so the caller sees
                // the same onError call as for a failed request.
                tokenListener.callback.onError(response.getErrorCode(), response.getErrorMsg());
            }
        }
    }
}
