package com.tuya.smart.android.network.bean;

/**
 * A cloud answer that only says whether the call succeeded.
 */
public class ResultBean {

    public boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
