package com.tuya.sdk.sigmesh.action;

/**
 * Config Model Subscription Delete: the same parameters as the add, removing the subscription.
 */
public class ConfigModelSubscriptionDeleteAction extends ConfigModelSubscriptionAddAction {

    /**
     * The parameters and the back opcode are inherited from the add action, so only the sent
     * opcode differs.
     */
    private static final int OP_CODE = 0x801C;

    public ConfigModelSubscriptionDeleteAction(byte[] elementAddress, byte[] subscriptionAddress, int modelIdentifier) {
        super(elementAddress, subscriptionAddress, modelIdentifier);
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }
}
