package com.tuya.smart.android.mvp.bean;

/**
 * A model's result for its presenter: the object, or an error code and message. A result without
 * an error code is a success.
 */
public class Result {
    public String errorCode;
    public String error;
    public Object obj;

    public boolean isSuccess() {
        return errorCode == null;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return error;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * A result with nothing wrong: a check that finds no fault returns it.
     */
    public Result() {
    }

    public Result(String errorCode, String error) {
        this.errorCode = errorCode;
        this.error = error;
    }

    public Result(Object obj) {
        this.obj = obj;
    }
}
