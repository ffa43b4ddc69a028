/*
 * Receives a mesh Message object through a single callback, onNotify.
 */
package com.tuya.sdk.sigmesh.listener;

import com.tuya.sdk.sigmesh.bean.Message;

public interface SigMeshMessageNotifyListener {
    void onNotify(Message message);
}
