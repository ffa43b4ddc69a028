/*
 * Receives the reply to the subscription list query and decides whether the local id sync goes on.
 * Only a VendorSubscriptionListStatus with state 0 continues, passing its local id list and devId
 * to getLocalIdListFromServer with the same caller callback. Errors, a non-zero state and any
 * other message type are all reported to the caller; the last two use the code "error".
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.provisioner.VendorSubscriptionListStatus;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;

public class SubscriptionStatusCallback implements ITuyaResultCallback<MeshMessage> {
    public final QueryLocalIdListener queryListener;

    public SubscriptionStatusCallback(QueryLocalIdListener queryLocalIdListener) {
        this.queryListener = queryLocalIdListener;
    }

    @Override // com.tuya.smart.home.sdk.callback.ITuyaResultCallback
    public void onError(String errorCode, String errorMsg) {
        if (this.queryListener.callback != null) {
            this.queryListener.callback.onError(errorCode, errorMsg);
        }
    }

    @Override // com.tuya.smart.home.sdk.callback.ITuyaResultCallback
    public void onSuccess(MeshMessage MeshMessage) {
        if (MeshMessage instanceof VendorSubscriptionListStatus) {
            VendorSubscriptionListStatus subscriptionListStatus = (VendorSubscriptionListStatus) MeshMessage;
            // State 0 counts as success. For example, a state of 2 produces the message
            // subscription list state = 2.
            if (subscriptionListStatus.getState() == 0) {
                this.queryListener.group.getLocalIdListFromServer(this.queryListener.devId, subscriptionListStatus.getLocalIdList(), this.queryListener.callback);
                return;
            } else if (this.queryListener.callback != null) {
                this.queryListener.callback.onError("error", "subscription list state = " + subscriptionListStatus.getState());
                return;
            } else {
                return;
            }
        }
        if (this.queryListener.callback != null) {
            this.queryListener.callback.onError("error", "something wrong");
        }
    }
}
