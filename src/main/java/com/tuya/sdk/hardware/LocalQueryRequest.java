/*
 * Builds a plain request from the inherited request key and command and hands it to onSuccess;
 * with a null callback nothing is built.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;

public class LocalQueryRequest extends LocalBaseRequest {

    public LocalQueryRequest(LocalCommandBuilder builder) {
        super(builder);
    }

    @Override
    public void execute(RequestCallback<HRequest> callback) {
        if (callback != null) {
            callback.onSuccess(LocalRequestUtils.createRequest(getRequestKey(), command));
        }
    }
}
