package com.tuya.smart.lighting.sdk.impl;

/**
 * Told when a lighting group's information changes; ignores it unless overridden.
 */
public class DefaultGroupChangeObserver {
    /**
     * Only the group id is passed, so an override must look up the changed data itself.
     */
    public void onGroupInfoChanged(long groupId) {
    }
}
