/*
 * Fluent holder for AP-mode configuration values, where each setter stores its value and returns
 * this so calls can be chained. build and buildSecure both reject an empty bssid and then pass
 * this builder to the request constructor: build makes an ApConfigRequest and buildSecure makes a
 * BleConfigRequest.
 */
package com.tuya.sdk.hardware;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.sdk.config.enums.WifiSecurityEnum;
import com.tuya.smart.home.sdk.api.config.IApConnectListener;

public class ApConfigBuilder {
    public Context context;
    public String ssid;
    public String bssid;
    public String password;
    public WifiSecurityEnum security;
    public IApConnectListener listener;
    public String token;
    /**
     * Stays at -1 until setTimeout is called.
     */
    public long timeout = -1L;
    public String region;


    public String getRegion() {
        return region;
    }

    public ApConfigBuilder setRegion(String region) {
        this.region = region;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public ApConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * ApSearchActivator takes its network name from getBssid, not from this ssid field.
     */
    @Deprecated
    public String getSsid() {
        return ssid;
    }

    @Deprecated
    public ApConfigBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getBssid() {
        return bssid;
    }

    public ApConfigBuilder setBssid(String bssid) {
        this.bssid = bssid;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ApConfigBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public IApConnectListener getListener() {
        return listener;
    }

    public ApConfigBuilder setListener(IApConnectListener listener) {
        this.listener = listener;
        return this;
    }

    @Deprecated
    public WifiSecurityEnum getSecurity() {
        return security;
    }

    @Deprecated
    public ApConfigBuilder setSecurity(WifiSecurityEnum security) {
        this.security = security;
        return this;
    }

    public ApConfigRequest build() {
        // TextUtils.isEmpty is true for both null and "", so either value throws
        // IllegalArgumentException before any request object is created.
        if (TextUtils.isEmpty(bssid)) {
            throw new IllegalArgumentException("Illegal bssid");
        }
        return new ApConfigRequest(this);
    }

    public ApConfigBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public ApConfigBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }


    /**
     * Makes the same bssid check as build, but produces a BleConfigRequest from this builder.
     */
    public BleConfigRequest buildSecure() {
        if (TextUtils.isEmpty(bssid)) {
            throw new IllegalArgumentException("Illegal bssid");
        }
        return new BleConfigRequest(this);
    }

    public String getToken() {
        return token;
    }

    public long getTimeout() {
        return timeout;
    }
}
