package com.tuya.smart.sdk.api.area;

/**
 * Delivers the dp reports of areas to its listeners.
 */
public interface ITuyaAreaModule {
    void registerAreaListener(IAreaListener listener);

    /**
     * Takes the listener itself, so several listeners may be registered at once.
     */
    void unRegisterAreaListener(IAreaListener listener);

    void onDestroy();
}
