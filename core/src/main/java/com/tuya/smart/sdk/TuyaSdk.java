package com.tuya.smart.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.IApiUrlProvider;
import com.tuya.smart.android.network.TuyaSmartNetWork;

import de.greenrobot.event.EventBus;

/**
 * The SDK's start and its application-wide state: the application, the event bus and the last
 * known location. The app key and the cloud's address go to the network layer. The start
 * registers every plugin of the parts in the build.
 */
public class TuyaSdk {

    /**
     * Every plugin class of the project, registered by {@link #init}. Plugins without the
     * TuyaComponentsService annotation are registered under the interfaces they implement.
     */
    static final String[] PLUGINS = {
            // core: device data, homes, groups and the MQTT channel
            "com.tuya.sdk.mqtt.TuyaMqttPlugin",
            "com.tuya.sdk.device.TuyaDevicePlugin",
            "com.tuya.sdk.home.TuyaHomePlugin",
            "com.tuya.sdk.group.TuyaGroupPlugin",
            // 011_log
            "com.tuya.sdk.log.TuyaLogPlugin",
            // 003_tuya (mesh)
            "com.tuya.sdk.bluemesh.TuyaBlueMeshPlugin",
            // 007_sdk
            "com.tuya.sdk.ble.TuyaBlePlugin",
            // 005_tuya
            "com.tuya.smart.lighting.sdk.plugin.LightingPlugin",
            "com.tuya.smart.lighting.sdk.project.LightingProjectPlugin",
            "com.tuya.smart.lighting.sdk.area.TuyaLightingAreaPlugin",
            "com.tuya.smart.lighting.sdk.TuyaLightingDevicePlugin",
            "com.tuya.smart.lighting.sdk.group.pack.TuyaLightingGroupPackPlugin",
            "com.tuya.smart.lighting.sdk.identity.TuyaLightingPermissionsPlugin",
            "com.tuya.smart.lighting.user.TuyaLightingUserPlugin",
            // 006_sdk
            "com.tuya.sdk.config.TuyaActivatorPlugin",
            "com.tuya.sdk.hardware.TuyaHardwareBusinessPlugin",
            // 014_user
            "com.tuya.sdk.user.TuyaUserPlugin",
            // 012_sdk
            "com.tuya.sdk.personal.TuyaPersonalPlugin",
            // 009_geofence
            "com.tuya.sdk.geofence.TuyaGeoFencePlugin",
            "com.tuya.sdk.geofence.TuyaGeoFenceOperatePlugin",
    };

    /**
     * Null until init runs; static, so it is held for the life of the process.
     */
    private static Application sApplication;
    /**
     * Empty rather than null until setLatAndLon is called.
     */
    private static String sLatitude = "";
    private static String sLongitude = "";

    public static void init(Application application, String appKey, String appSecret, String ttid,
                            String appRnVersion, IApiUrlProvider apiUrlProvider) {
        // Set before the plugins register, so a plugin that calls getApplication while it starts
        // gets it.
        sApplication = application;
        // The network layer gets the app key and cloud address before any plugin is registered.
        TuyaSmartNetWork.init(application, appKey, ttid, apiUrlProvider);
        // Passes the whole PLUGINS list in its declared order.
        PluginManager.registerAll(application, PLUGINS);
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * The process-wide default bus, the same one EventBus.getDefault gives any caller.
     */
    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /**
     * False before init, while sApplication is null; after that it follows the manifest's
     * debuggable flag.
     */
    public static boolean isDebug() {
        return sApplication != null
                && (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The host app hands in the phone's location; pairing and mesh time commands read it.
     */
    public static void setLatAndLon(String latitude, String longitude) {
        // Stored as given, with no parsing or range check, so a null passed in is kept as null.
        sLatitude = latitude;
        sLongitude = longitude;
    }

    public static String getLatitude() {
        return sLatitude;
    }

    public static String getLongitude() {
        return sLongitude;
    }
}
