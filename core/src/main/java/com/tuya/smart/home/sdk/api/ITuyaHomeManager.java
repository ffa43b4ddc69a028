/*
 * Both calls answer through callbacks. createHome takes latitude and longitude as strings and
 * returns the home via ITuyaHomeResultCallback.
 */
package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;

/**
 * The user's homes: list and create.
 */
public interface ITuyaHomeManager {
    void queryHomeList(ITuyaGetHomeListCallback callback);

    void createHome(String name, String geoName, String lat, String lon, int type, ITuyaHomeResultCallback callback);
}
