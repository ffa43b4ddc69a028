package com.tuya.sdk.sigmesh.provisioner;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.ConfigStatusMessage;

/**
 * Config Network Transmit Status (0x8025, Mesh Profile 4.3.2.70): the node's network transmit
 * count (low 3 bits) and interval steps (high 5 bits).
 */
public class ConfigNetworkTransmitStatus extends ConfigStatusMessage {

    public static final int OP_CODE = 0x8025;
    private int networkTransmitCount;
    private int networkTransmitIntervalSteps;

    public ConfigNetworkTransmitStatus(@NonNull final AccessMessage message) {
        super(message);
        mParameters = message.getParameters();
        parseStatusParameters();
    }

    @Override
    public void parseStatusParameters() {
        networkTransmitCount = mParameters[0] & 0x07;
        networkTransmitIntervalSteps = (mParameters[0] & 0xFF) >> 3;
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    public int getNetworkTransmitCount() {
        return networkTransmitCount;
    }

    public int getNetworkTransmitIntervalSteps() {
        return networkTransmitIntervalSteps;
    }
}
