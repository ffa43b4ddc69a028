package com.tuya.sdk.sigmesh.callback;

import com.tuya.sdk.sigmesh.provisioner.ConfigModelSubscriptionStatus;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Waits for a node's answer to a command: an answer that carries a failed status code is an error
 * with that code, any other answer a success.
 */
public class SigMeshCommandCallBack extends SigMeshCommandDataCallBack {

    /**
     * nodeId is the node's address in hex, as SigMeshCommandDataCallBack parses it.
     */
    public SigMeshCommandCallBack(String nodeId, int backOpCode, final IResultCallback callback) {
        super(nodeId, backOpCode, new ITuyaResultCallback<MeshMessage>() {
            @Override
            public void onSuccess(MeshMessage result) {
                // Only a Config Model Subscription Status is checked for its status code. Any
                // other answer with the awaited opcode counts as success.
                if (result instanceof ConfigModelSubscriptionStatus
                        && ((ConfigModelSubscriptionStatus) result).getStatusCode() != 0) {
                    int code = ((ConfigModelSubscriptionStatus) result).getStatusCode();
                    // The error code is the status code as a decimal string: status 2 gives "2".
                    callback.onError(String.valueOf(code), "status " + code);
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
