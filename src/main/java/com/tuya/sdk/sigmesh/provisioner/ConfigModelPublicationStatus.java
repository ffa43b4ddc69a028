package com.tuya.sdk.sigmesh.provisioner;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.ConfigStatusMessage;

/**
 * Config Model Publication Status (0x8019, Mesh Profile 4.3.2.18): the status code (0 is success)
 * and, at its end, the model id: 2 bytes for a SIG model, 4 (company id first) for a vendor one,
 * each little-endian.
 */
public class ConfigModelPublicationStatus extends ConfigStatusMessage {

    /**
     * Status 1, element 2, publish address 2, key index and flag 2, TTL, period and retransmit 1
     * each, then a 2-byte SIG model id.
     */
    private static final int SIG_MODEL_LENGTH = 12;
    private int statusCode;
    private int modelIdentifier;

    public ConfigModelPublicationStatus(@NonNull final AccessMessage message) {
        super(message);
        parseStatusParameters();
    }

    @Override
    public void parseStatusParameters() {
        statusCode = mParameters[0] & 0xFF;
        int at = 10;
        // Any other length is read as a 4-byte vendor id at bytes 10 to 13: {0xD0, 0x07, 0x04,
        // 0x00} gives 0x07D00004.
        if (mParameters.length == SIG_MODEL_LENGTH) {
            modelIdentifier = (mParameters[at] & 0xFF) | ((mParameters[at + 1] & 0xFF) << 8);
        } else {
            modelIdentifier = ((mParameters[at] & 0xFF) << 16) | ((mParameters[at + 1] & 0xFF) << 24)
                    | (mParameters[at + 2] & 0xFF) | ((mParameters[at + 3] & 0xFF) << 8);
        }
    }

    public boolean isSuccessful() {
        return statusCode == 0x00;
    }

    public int getModelIdentifier() {
        return modelIdentifier;
    }
}
