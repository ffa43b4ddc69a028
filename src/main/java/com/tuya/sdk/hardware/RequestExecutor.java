/*
 * Contract whose execute reports an HRequest through a RequestCallback; LocalRequestBuilder.build
 * returns one.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;

public interface RequestExecutor {
    void execute(RequestCallback<HRequest> callback);
}
