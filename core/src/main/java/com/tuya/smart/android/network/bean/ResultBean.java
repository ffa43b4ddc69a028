package com.tuya.smart.android.network.bean;

/**
 * A result that only says whether the cloud carried out the call.
 */
public class ResultBean {
    /**
     * False when the answer lacks the field.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
