/*
 * Holds the inputs of a Wi-Fi pairing as mutable fields with chainable setters, and leaves to each
 * subclass which IConfig session those inputs start.
 */
package com.tuya.sdk.hardware;

import android.content.Context;

import com.tuya.smart.home.sdk.api.config.IConfig;

/**
 * What a Wi-Fi pairing needs: the network, its password and the pairing token.
 */
public abstract class ConfigParams {
    public final Context context;
    public String ssid;
    public String password;
    public String tokenKey;
    public EzConfigPresenter.DiscoveryListener listener;

    public ConfigParams(Context context) {
        this.context = context;
    }

    public String getSsid() {
        return ssid;
    }

    public ConfigParams setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ConfigParams setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public ConfigParams setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
        return this;
    }

    public ConfigParams setListener(EzConfigPresenter.DiscoveryListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * EzConfig reads context and listener from these fields when its start runs, so they must be
     * set before starting.
     */
    public abstract IConfig createConfig();
}
