package com.tuya.sdk.sigmesh.transport;

import com.tuya.sdk.sigmesh.bean.AccessMessage;

/**
 * A status of the configuration server model (encrypted with the device key).
 */
public abstract class ConfigStatusMessage extends MeshMessage {

    public ConfigStatusMessage(AccessMessage message) {
        super(message);
    }
}
