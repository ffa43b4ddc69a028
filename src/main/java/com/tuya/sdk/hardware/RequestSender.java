/*
 * Same shape as RequestExecutor; LocalCommandBuilder.build returns this type.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;

public interface RequestSender {
    void execute(RequestCallback<HRequest> callback);
}
