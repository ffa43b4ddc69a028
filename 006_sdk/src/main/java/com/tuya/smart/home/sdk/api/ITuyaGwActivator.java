package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;

/**
 * Pairing through a gateway: its sub-devices.
 */
public interface ITuyaGwActivator {
    ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder builder);
}
