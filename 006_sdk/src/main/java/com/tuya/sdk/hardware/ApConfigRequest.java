package com.tuya.sdk.hardware;

import com.tuya.smart.home.sdk.api.config.IConfig;
import com.tuya.smart.interior.config.bean.ActiveTokenBean;

/**
 * An AP pairing session as ApConfigBuilder describes it; start runs an ApSearchActivator.
 */
public class ApConfigRequest implements IConfig {
    public final ApConfigBuilder builder;
    public ApSearchActivator activator;

    public ApConfigRequest(ApConfigBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void start() {
        stop();
        activator = new ApSearchActivator(builder);
        activator.setActiveToken(new ActiveTokenBean(builder.getToken()));
        activator.deviceBinder = new DeviceBinder(builder.getListener());
        activator.startSearch();
    }

    @Override
    public void stop() {
        if (activator != null) {
            activator.onDestroy();
            activator = null;
        }
    }
}
