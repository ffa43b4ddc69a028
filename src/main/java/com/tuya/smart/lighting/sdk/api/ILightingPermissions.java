/*
 * Holds a permission cache as a set of action id strings, with a ready state, an error state and a
 * user-account flag. isPermitted checks one action id against that cache.
 */
package com.tuya.smart.lighting.sdk.api;

import java.util.HashSet;

public interface ILightingPermissions {
    boolean hasUserAccount();
    void setCacheError();
    boolean isCacheReady();
    void setCache(HashSet<String> set);
    void setUserAccount(boolean isAccount);
    boolean isPermitted(String actionId);
    void onDestroy();
}
