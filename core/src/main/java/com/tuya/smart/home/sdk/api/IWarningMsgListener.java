/*
 * Called with each arriving warning message as a raw string.
 */
package com.tuya.smart.home.sdk.api;

public interface IWarningMsgListener {
    void onWarnMessageArrived(String message);
}
