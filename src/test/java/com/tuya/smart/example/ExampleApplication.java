package com.tuya.smart.example;

import android.app.Application;

import com.tuya.smart.android.panel.TuyaPanelSDK;
import com.tuya.smart.stubs.cloud.CloudServer;

/**
 * The host app's part: its Application starts the SDK, pointed at the cloud stand-in on this
 * machine.
 */
public class ExampleApplication extends Application {
    static CloudServer sCloud;

    @Override
    public void onCreate() {
        super.onCreate();
        TuyaPanelSDK.init(this, "example-app-key", "example-app-secret", sCloud);
    }
}
