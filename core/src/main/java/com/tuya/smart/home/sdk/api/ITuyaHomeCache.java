package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.bean.HomeBean;

/**
 * The homes that the cloud answered, by home id.
 */
public interface ITuyaHomeCache {
    HomeBean getHome(long homeId);
}
