/*
 * Same path as the query request: createRequest with the inherited key and command goes to
 * onSuccess, and a null callback skips building it.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;

public class LocalStatusRequest extends LocalBaseRequest {

    public LocalStatusRequest(LocalCommandBuilder builder) {
        super(builder);
    }

    @Override
    public void execute(RequestCallback<HRequest> callback) {
        if (callback != null) {
            callback.onSuccess(LocalRequestUtils.createRequest(getRequestKey(), command));
        }
    }
}
