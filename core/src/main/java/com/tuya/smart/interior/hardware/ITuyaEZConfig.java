package com.tuya.smart.interior.hardware;

/**
 * EZ pairing: the Wi-Fi credentials and token are broadcast on the phone's network.
 */
public interface ITuyaEZConfig {
    /**
     * Same ssid, password and token as the AP mode, but with no Context.
     */
    void startConfig(String ssid, String password, String token);

    void stopConfig();
}
