package com.tuya.smart.android.network;

import android.content.Context;

import com.tuya.smart.sdk.TuyaSdk;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The network layer's settings, read from what the start ({@link TuyaSdk#init}) was given: the app,
 * its key and ttid, and the cloud's address ({@link IApiUrlProvider}); and the one HTTP client that
 * every call shares.
 */
public class TuyaSmartNetWork {
    private static OkHttpClient sOkHttpClient;

    public static Context getAppContext() {
        return TuyaSdk.getApplication();
    }

    /**
     * The URL that API requests are posted to, or null when the start was given no provider.
     */
    public static String getApiUrl() {
        IApiUrlProvider provider = TuyaSdk.getApiUrlProvider();
        return provider == null ? null : provider.getApiUrl();
    }

    public static String getRegion() {
        IApiUrlProvider provider = TuyaSdk.getApiUrlProvider();
        return provider == null ? "" : provider.getRegion();
    }

    /**
     * The session of the user who is logged in, or null.
     */
    public static String getSessionId() {
        return null;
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
        if (TuyaSdk.getAppkey() != null) {
            headers.put("clientId", TuyaSdk.getAppkey());
        }
        if (TuyaSdk.getTtid() != null) {
            headers.put("ttid", TuyaSdk.getTtid());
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
