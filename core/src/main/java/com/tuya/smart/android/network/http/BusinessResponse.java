/*
 * Business.read fills this from the JSON envelope. Business.failure builds it for local errors
 * with a NETWORK_ERROR, PARSE_ERROR or NO_API_URL code. Listeners are chosen by its success flag.
 */
package com.tuya.smart.android.network.http;

/**
 * The cloud's answer to one API call: {success, errorCode, errorMsg, result, t}. The result is kept
 * as its JSON text.
 */
public class BusinessResponse {
    /**
     * Boxed, so it is null until set; Business compares it with Boolean.TRUE.
     */
    private Boolean success;
    private String errorCode;
    private String errorMsg;
    private String result;
    /**
     * Server time in milliseconds; 0 when the answer had none or the failure was local.
     */
    private long t;
    private String api;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }
}
