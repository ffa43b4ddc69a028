package com.tuya.sdk.hardware;

import com.tuya.smart.home.sdk.api.ITuyaDeviceActivator;
import com.tuya.smart.home.sdk.api.ITuyaGwActivator;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;

/**
 * The pairing instance that the activator plugin hands out.
 */
public class DeviceActivatorHolder implements ITuyaDeviceActivator {
    private static final DeviceActivatorHolder INSTANCE = new DeviceActivatorHolder();

    public static DeviceActivatorHolder getInstance() {
        return INSTANCE;
    }

    @Override
    public ITuyaGwActivator newTuyaGwActivator() {
        return new ITuyaGwActivator() {
            @Override
            public ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder builder) {
                return new GwSubDevActivator(builder);
            }
        };
    }
}
