package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.transport.ConfigStatusMessage;

/**
 * Config Model Subscription Status (Mesh Profile 4.3.2.26): the status code of a subscription add
 * or delete (0 success; 5, insufficient resources, when the subscription list is full).
 */
public class ConfigModelSubscriptionStatus extends ConfigStatusMessage {

    public static final int OP_CODE = 0x801F;

    public ConfigModelSubscriptionStatus(AccessMessage message) {
        super(message);
    }

    public int getStatusCode() {
        // Masked so that codes of 0x80 and above read as positive values. Only the first byte is
        // read.
        return mParameters[0] & 0xFF;
    }
}
