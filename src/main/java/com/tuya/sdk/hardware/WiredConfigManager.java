package com.tuya.sdk.hardware;

import com.tuya.smart.interior.hardware.ITuyaWiredConfig;

/**
 * The wired-gateway pairing instance of the hardware plugin.
 */
public class WiredConfigManager implements ITuyaWiredConfig {
    /**
     * An eagerly created shared instance, returned by getInstance.
     */
    private static final WiredConfigManager INSTANCE = new WiredConfigManager();

    public static WiredConfigManager getInstance() {
        return INSTANCE;
    }
}
