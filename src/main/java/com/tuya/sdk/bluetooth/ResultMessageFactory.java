/*
 * Builds android.os.Message objects for handler dispatch, each starting from Message.obtain with
 * what set to the message id. The overloads chain onto one another to add arg1, arg2 and obj. The
 * error variants wrap an error code and message, optionally with a payload, in a Result stored in
 * obj. The BusinessResponse overloads read their error code and message from the response.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.http.BusinessResponse;

public class ResultMessageFactory {

    /**
     * The response must be non-null, since its error code and message are read before delegating.
     */
    public static Message obtainMessage(int msgId, BusinessResponse response) {
        return obtainMessage(msgId, response.getErrorCode(), response.getErrorMsg());
    }

    /**
     * The Result carries only the error fields, and its payload is left unset.
     */
    public static Message obtainMessage(int msgId, String errorCode, String errorMsg) {
        Message message = obtainMessage(msgId);
        Result result = new Result();
        result.error = errorMsg;
        result.errorCode = errorCode;
        message.obj = result;
        return message;
    }

    public static Message obtainMessage(int msgId, String errorCode, String errorMsg, Object object) {
        Message message = obtainMessage(msgId);
        Result result = new Result();
        result.error = errorMsg;
        result.errorCode = errorCode;
        result.setObj(object);
        message.obj = result;
        return message;
    }

    public static Message obtainMessage(int msgId, BusinessResponse response, Object object) {
        return obtainMessage(msgId, response.getErrorCode(), response.getErrorMsg(), object);
    }

    public static Message obtainMessage(int msgId) {
        // Message.obtain draws from Android's message pool instead of allocating a new Message
        // each time.
        Message msg = Message.obtain();
        msg.what = msgId;
        return msg;
    }

    public static Message obtainMessage(int msgId, int arg1) {
        Message msg = obtainMessage(msgId);
        msg.arg1 = arg1;
        return msg;
    }

    public static Message obtainMessage(int msgId, Object object) {
        Message msg = obtainMessage(msgId);
        msg.obj = object;
        return msg;
    }

    public static Message obtainMessage(int msgId, int arg1, Object object) {
        // Builds on the object overload, so obj is set first and then arg1; the four-argument form
        // chains one level further to add arg2.
        Message msg = obtainMessage(msgId, object);
        msg.arg1 = arg1;
        return msg;
    }

    public static Message obtainMessage(int msgId, int arg1, int arg2, Object object) {
        Message msg = obtainMessage(msgId, arg1, object);
        msg.arg2 = arg2;
        return msg;
    }

    /**
     * Unlike the error overloads, this Result carries only the payload and leaves the error fields
     * unset.
     */
    public static Message obtainResultMessage(int msgId, Object object) {
        Message message = obtainMessage(msgId);
        Result result = new Result();
        result.setObj(object);
        message.obj = result;
        return message;
    }
}
