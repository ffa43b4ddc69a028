package com.tuya.smart.sdk.api;

import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;

/**
 * Activation of the sub-devices of a gateway.
 */
public interface ITuyaGwActivator {
    /**
     * The returned activator takes all its settings from the builder.
     */
    ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder builder);
}
