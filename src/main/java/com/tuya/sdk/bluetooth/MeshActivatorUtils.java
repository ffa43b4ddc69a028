/*
 * Static entry point that builds the three activator kinds from their configs and keeps a
 * process-wide Application reference. Loading the class registers the Bouncy Castle security
 * provider.
 */
package com.tuya.sdk.bluetooth;

import android.app.Application;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;

public class MeshActivatorUtils {
    public static Application application;

    static {
        // Position 1 puts Bouncy Castle ahead of all installed providers for algorithm lookups
        // that name no provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public static ActivatorListener createLocalActivator(ActivatorConfig activatorConfig) {
        return new LocalActivator(activatorConfig);
    }

    public static ActivatorListener createBleActivator(SearchConfig searchConfig) {
        return new SigMeshProvisioningActivator(searchConfig);
    }

    public static ActivatorListener createMeshTokenActivator(ActivatorConfig activatorConfig) {
        return new MeshTokenLocalActivator(activatorConfig);
    }

    /**
     * Overrides any application found earlier by reflection.
     */
    public static void setApplication(Application app, boolean isDebug) {
        application = app;
    }

    // Reads the application from ActivityThread; falls back to the stored one on failure
    public static Application findApplicationReflectively() {
        try {
            Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getDeclaredMethod("currentActivityThread");
            Field field = activityThreadClass.getDeclaredField("mInitialApplication");
            field.setAccessible(true);
            Object activityThread=method.invoke(null);
            Application app = (Application) field.get(activityThread);
            return app;
        } catch (Exception e) {
            return application;
        }
    }

    /**
     * Lazy lookup under the class lock. If reflection yields null, the field stays null and the
     * next call tries again.
     */
    public static synchronized Application getApplication() {
        if (application == null) {
            application = MeshActivatorUtils.findApplicationReflectively();
        }
        return application;
    }
}
