/*
 * Part of the cloud stand-in (see CloudServer): one API call as the SDK's Business sends it.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class CloudRequest {
    /** API name and version. */
    public final String api;
    public final String version;
    /** The caller's post data. */
    public final JSONObject postData;
    /** The session, when the call runs in one; else null. */
    public final String sid;
    /** The home, or 0. */
    public final long gid;
    public final String countryCode;
    /** The data that the cloud keeps. */
    public final CloudStore store;
    /** This stand-in's API address. */
    public final String apiUrl;

    CloudRequest(Map<String, String> form, CloudStore store, String apiUrl) {
        api = form.get("a");
        version = form.get("v");
        String data = form.get("postData");
        JSONObject parsed = data == null || data.isEmpty() ? null : JSON.parseObject(data);
        postData = parsed == null ? new JSONObject() : parsed;
        sid = form.get("sid");
        gid = form.containsKey("gid") ? Long.parseLong(form.get("gid")) : 0;
        countryCode = form.get("countryCode");
        this.store = store;
        this.apiUrl = apiUrl;
    }
}
