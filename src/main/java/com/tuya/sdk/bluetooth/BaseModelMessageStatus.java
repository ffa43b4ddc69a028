package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.MeshMessage;

/**
 * A status sent by a SIG model (encrypted with the application key).
 */
public abstract class BaseModelMessageStatus extends MeshMessage {

    /**
     * Subclasses hand the received access message on to MeshMessage.
     */
    public BaseModelMessageStatus(AccessMessage message) {
        super(message);
    }
}
