package com.tuya.smart.android.network.business;

import com.tuya.smart.android.network.http.BusinessResponse;

/**
 * What a synchronous request gives back: the answer, the parsed result and the API name.
 */
public class BusinessResult<T> {
    /**
     * Never null from Business; a failure has success false and one of the cloud's or Business's
     * error codes.
     */
    private final BusinessResponse bizResponse;
    /**
     * Null when the call failed, the cloud said no, the result was missing or could not be parsed.
     */
    private final T bizResult;
    private final String apiName;

    public BusinessResult(BusinessResponse bizResponse, T bizResult, String apiName) {
        this.bizResponse = bizResponse;
        this.bizResult = bizResult;
        this.apiName = apiName;
    }

    public BusinessResponse getBizResponse() {
        return bizResponse;
    }

    public T getBizResult() {
        return bizResult;
    }

    public String getApiName() {
        return apiName;
    }
}
