package com.tuya.sdk.sigmesh.provisioner;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.ConfigStatusMessage;

/**
 * Config Network Transmit Status (0x8025, Mesh Profile 4.3.2.70); its caller only matches it.
 */
public class ConfigNetworkTransmitStatus extends ConfigStatusMessage {

    /**
     * No parameters are read here, so a status of any length is accepted.
     */
    public ConfigNetworkTransmitStatus(@NonNull final AccessMessage message) {
        super(message);
    }
}
