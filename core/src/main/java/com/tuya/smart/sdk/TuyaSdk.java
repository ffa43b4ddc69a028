package com.tuya.smart.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.IApiUrlProvider;

import de.greenrobot.event.EventBus;

/**
 * The SDK's start and its application-wide state: the application, app key and secret, the
 * cloud address, the event bus and the last known location. It registers every plugin of the
 * parts in the build.
 */
public class TuyaSdk {

    /**
     * Every plugin class of the project, registered by {@link #init}. Plugins without the
     * TuyaComponentsService annotation are registered under the interfaces they implement.
     */
    static final String[] PLUGINS = {
            // 011_log
            "com.tuya.sdk.log.TuyaLogPlugin",
    };

    private static Application sApplication;
    private static String sAppKey;
    private static String sAppSecret;
    private static String sTtid;
    private static String sAppRnVersion;
    private static IApiUrlProvider sApiUrlProvider;
    private static String sLatitude = "";
    private static String sLongitude = "";

    public static void init(Application application, String appKey, String appSecret, String ttid,
                            String appRnVersion, IApiUrlProvider apiUrlProvider) {
        sApplication = application;
        sAppKey = appKey;
        sAppSecret = appSecret;
        sTtid = ttid;
        sAppRnVersion = appRnVersion;
        sApiUrlProvider = apiUrlProvider;
        PluginManager.registerAll(application, PLUGINS);
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static String getAppkey() {
        return sAppKey;
    }

    public static String getAppSecret() {
        return sAppSecret;
    }

    public static String getTtid() {
        return sTtid;
    }

    public static String getAppRnVersion() {
        return sAppRnVersion;
    }

    public static IApiUrlProvider getApiUrlProvider() {
        return sApiUrlProvider;
    }

    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public static boolean isDebug() {
        return sApplication != null
                && (sApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The host app hands in the phone's location; pairing and mesh time commands read it.
     */
    public static void setLatAndLon(String latitude, String longitude) {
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
