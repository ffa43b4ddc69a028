package com.tuya.smart.example;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ILightingPermissionsPlugin;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaBlePlugin;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaDeviceActivatorPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaGeoFenceOperatePlugin;
import com.tuya.smart.interior.api.ITuyaGeoFencePlugin;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaLightingDevicePlugin;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.interior.api.ITuyaLightingProjectPlugin;
import com.tuya.smart.interior.api.ITuyaLightingUserPlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.interior.api.ITuyaPersonalCenterPlugin;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the program under Robolectric (README: {@code mvn -B -q test -Dtest=ExampleStart}): the
 * cloud stand-in, then {@link ExampleApplication}, then prints the plugin that PluginManager hands
 * out for each plugin interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleStart {
    /**
     * The array order is the print order; adding an interface here only adds one output line,
     * since nothing compares the results.
     */
    private static final Class<?>[] PLUGIN_INTERFACES = {
            ITuyaDevicePlugin.class, ITuyaHomePlugin.class, ITuyaGroupPlugin.class, ITuyaMqttPlugin.class,
            ITuyaLogPlugin.class, ITuyaBlePlugin.class, ITuyaBlueMeshPlugin.class, ILightingPlugin.class,
            ITuyaLightingProjectPlugin.class, ILightingAreaPlugin.class, ITuyaLightingDevicePlugin.class,
            ITuyaLightingGroupPackPlugin.class, ILightingPermissionsPlugin.class, ITuyaLightingUserPlugin.class,
            ITuyaDeviceActivatorPlugin.class, ITuyaHardwarePlugin.class, ITuyaUserPlugin.class,
            ITuyaPersonalCenterPlugin.class, ITuyaGeoFencePlugin.class, ITuyaGeoFenceOperatePlugin.class,
    };

    @BeforeClass
    public static void startCloud() throws Exception {
        // ExampleApplication.onCreate passes this field to the SDK, so it has to be set here,
        // before the application is created for the test.
        ExampleApplication.sCloud = CloudServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        // The one server is shared by every test in the class and stopped only once, after the
        // last of them.
        ExampleApplication.sCloud.stop();
    }

    @Test
    public void start() {
        // The printed API URL shows which local server the SDK was pointed at.
        System.out.println("cloud stand-in at " + ExampleApplication.sCloud.getApiUrl());
        for (Class<?> service : PLUGIN_INTERFACES) {
            // A lookup that finds nothing prints "none" instead of failing, so a missing plugin
            // shows up only in the output.
            Object plugin = PluginManager.service(service);
            System.out.println(service.getSimpleName() + " -> " + (plugin == null ? "none" : plugin.getClass().getName()));
        }
    }
}
