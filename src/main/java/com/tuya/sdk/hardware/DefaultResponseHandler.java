package com.tuya.sdk.hardware;

/**
 * Hands a local response to the business callback of the builder.
 */
public class DefaultResponseHandler implements ResponseHandler {
    public final TuyaLocalRespParseBuilder builder;

    public DefaultResponseHandler(TuyaLocalRespParseBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void handleResponse(LocalResponse response) {
        // Without a handler the response is dropped.
        if (builder.getHandler() != null) {
            builder.getHandler().onResponse(response);
        }
    }
}
