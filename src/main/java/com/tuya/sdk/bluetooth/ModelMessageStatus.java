package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.MeshMessage;

/**
 * A status sent by a SIG model (encrypted with the application key).
 */
public abstract class ModelMessageStatus extends MeshMessage {

    public ModelMessageStatus(AccessMessage message) {
        // The access message goes to MeshMessage as it is; subclasses read the parameters.
        super(message);
    }
}
