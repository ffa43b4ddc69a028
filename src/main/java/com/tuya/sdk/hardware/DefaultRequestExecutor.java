package com.tuya.sdk.hardware;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;

/**
 * A request whose body is the builder's payload as it stands.
 */
public class DefaultRequestExecutor implements RequestExecutor {
    public final LocalRequestBuilder builder;

    public DefaultRequestExecutor(LocalRequestBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void execute(RequestCallback<HRequest> callback) {
        if (callback != null) {
            // The payload goes out unchanged. Without a callback nothing is built.
            callback.onSuccess(new HRequest(builder.getPayload()));
        }
    }
}
