/*
 * Checks that, after TuyaPanelSDK.init, each class listed in TuyaSdk.PLUGINS is exactly what
 * PluginManager hands out for every service it provides.
 */
package com.tuya.smart.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.panel.TuyaPanelSDK;
import com.tuya.smart.components.annotation.TuyaComponentsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1: the app's start (TuyaPanelSDK.init) registers every plugin, and PluginManager hands each one out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void s1EveryPluginIsRegisteredAndHandedOut() throws Exception {
        TuyaPanelSDK.init(RuntimeEnvironment.getApplication(), "key", "secret");

        for (String name : TuyaSdk.PLUGINS) {
            // A listed name with no class throws ClassNotFoundException and fails the test.
            Class<?> plugin = Class.forName(name);
            TuyaComponentsService annotation = plugin.getAnnotation(TuyaComponentsService.class);
            // The services are the annotation's single value if there is one, else the interfaces
            // that the class itself declares, not those of its superclasses.
            Class<?>[] services = annotation != null ? new Class<?>[]{annotation.value()} : plugin.getInterfaces();
            for (Class<?> service : services) {
                Object handedOut = PluginManager.service(service);
                assertNotNull(name, handedOut);
                // Compares classes with assertSame, so a subclass or a wrapper handed out would
                // fail.
                assertSame(name, plugin, handedOut.getClass());
            }
        }
    }
}
