package com.tuya.smart.android.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One cloud API call: its name and version, the post data that goes to the cloud as JSON, and
 * whether it runs in the user's session, for which home (gid) and country.
 */
public class ApiParams {
    private final String apiName;
    private final String apiVersion;
    private final String countryCode;
    private final Map<String, Object> postData = new LinkedHashMap<>();
    /**
     * Calls run in the session unless they say otherwise (the calls before login set false).
     */
    private boolean sessionRequire = true;
    private long gid;
    private boolean shouldCache;
    private boolean n4h5Request;

    public ApiParams(String apiName, String apiVersion) {
        this(apiName, apiVersion, null);
    }

    public ApiParams(String apiName, String apiVersion, String countryCode) {
        this.apiName = apiName;
        this.apiVersion = apiVersion;
        this.countryCode = countryCode;
    }

    public void putPostData(String key, Object value) {
        postData.put(key, value);
    }

    public Map<String, Object> getPostData() {
        return postData;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isSessionRequire() {
        return sessionRequire;
    }

    public void setSessionRequire(boolean sessionRequire) {
        this.sessionRequire = sessionRequire;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public boolean isN4H5Request() {
        return n4h5Request;
    }

    /**
     * Marks a call that a panel passes through to the cloud.
     */
    public void setIsN4H5Request(boolean n4h5Request) {
        this.n4h5Request = n4h5Request;
    }
}
