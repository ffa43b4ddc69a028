package com.tuya.sdk.panel.alarm.utils;

import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.http.BusinessResponse;

/**
 * Messages for the presenters' handlers: a success carries its object, a failure a Result with the
 * error code and message (and the object it concerns).
 */
public class MessageUtil {
    public static Message getMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        return msg;
    }

    /**
     * A failure's obj is a Result rather than the object itself, so a handler must use what to
     * tell how to read obj.
     */
    public static Message getCallFailMessage(int what, String errorCode, String error, Object obj) {
        Result result = new Result();
        result.errorCode = errorCode;
        result.error = error;
        result.obj = obj;
        return getMessage(what, result);
    }

    public static Message getCallFailMessage(int what, String errorCode, String error) {
        return getCallFailMessage(what, errorCode, error, null);
    }

    /**
     * Code and message come from the response, which must not be null.
     */
    public static Message getCallFailMessage(int what, BusinessResponse response, Object obj) {
        return getCallFailMessage(what, response.getErrorCode(), response.getErrorMsg(), obj);
    }

    public static Message getCallFailMessage(int what, BusinessResponse response) {
        return getCallFailMessage(what, response, null);
    }
}
