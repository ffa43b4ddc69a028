package com.tuya.smart.android.network;

import android.content.Context;

import com.tuya.sdk.core.PluginManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The network layer's settings, given by the start: the app, its key and ttid, and the cloud's
 * address ({@link IApiUrlProvider}); and the one HTTP client that every call shares.
 */
public class TuyaSmartNetWork {
    private static Context sAppContext;
    private static String sAppKey;
    private static String sTtid;
    private static IApiUrlProvider sApiUrlProvider;
    private static OkHttpClient sOkHttpClient;

    public static void init(Context context, String appKey, String ttid, IApiUrlProvider apiUrlProvider) {
        sAppContext = context == null ? null : context.getApplicationContext();
        sAppKey = appKey;
        sTtid = ttid;
        sApiUrlProvider = apiUrlProvider;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * The URL that API requests are posted to, or null when the start was given no provider.
     */
    public static String getApiUrl() {
        return sApiUrlProvider == null ? null : sApiUrlProvider.getApiUrl();
    }

    public static String getRegion() {
        return sApiUrlProvider == null ? "" : sApiUrlProvider.getRegion();
    }

    /**
     * The session of the user who is logged in (the user plugin's user), or null. The plugin is
     * looked up by name, so that the network layer, which every part needs, builds without the
     * user types.
     */
    public static String getSessionId() {
        try {
            Class<?> pluginType = Class.forName("com.tuya.smart.interior.api.ITuyaUserPlugin");
            Object plugin = PluginManager.service(pluginType);
            Object userInstance = plugin == null ? null : pluginType.getMethod("getUserInstance").invoke(plugin);
            Object user = userInstance == null ? null
                    : Class.forName("com.tuya.smart.sdk.api.ITuyaUser").getMethod("getUser").invoke(userInstance);
            return user == null ? null
                    : (String) Class.forName("com.tuya.smart.android.user.bean.User").getMethod("getSid").invoke(user);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient();
        }
        return sOkHttpClient;
    }

    /**
     * The headers that name the app to the cloud; API calls and downloads carry them.
     */
    public static Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (sAppKey != null) {
            headers.put("clientId", sAppKey);
        }
        if (sTtid != null) {
            headers.put("ttid", sTtid);
        }
        return headers;
    }

    /**
     * The bits of the pipeline event types that the cloud asks to report; no cloud setting
     * switches any on.
     */
    public static long getPipelineEventSwitch() {
        return 0;
    }

    /**
     * Whether the cloud asks for the lower BLE protocol; no cloud setting does, so the caller's
     * default stands.
     */
    public static boolean getNeedDemotion(boolean defaultValue) {
        return defaultValue;
    }
}
