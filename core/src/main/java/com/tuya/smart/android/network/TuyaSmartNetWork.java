package com.tuya.smart.android.network;

import android.content.Context;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ITuyaUserPlugin;

import java.io.IOException;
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
        // The application context is kept, so no activity is held.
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
        // Empty, not null, when there is no provider.
        return sApiUrlProvider == null ? "" : sApiUrlProvider.getRegion();
    }

    /**
     * The session of the user who is logged in (the user plugin's user), or null.
     */
    public static String getSessionId() {
        ITuyaUserPlugin plugin = PluginManager.service(ITuyaUserPlugin.class);
        // No user plugin or no user gives null.
        User user = plugin == null ? null : plugin.getUserInstance().getUser();
        return user == null ? null : user.getSid();
    }

    /**
     * Synchronized so only one client is ever built; all calls then share its connections.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            // a call that fails while its request is sent (a body file that is not there) leaves
            // that request half written on its connection: closed, no later call reads its answer
            sOkHttpClient = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
                try {
                    return chain.proceed(chain.request());
                } catch (IOException e) {
                    chain.connection().socket().close();
                    // The call still fails with the same error.
                    throw e;
                }
            }).build();
        }
        return sOkHttpClient;
    }

    /**
     * The headers that name the app to the cloud; API calls and downloads carry them.
     */
    public static Map<String, String> getRequestHeaders() {
        // A new map each call, so callers may change it.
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
