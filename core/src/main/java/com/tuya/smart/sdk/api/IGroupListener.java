/*
 * Callbacks keyed by a long group id for a dp string update, an info change and a removal.
 */
package com.tuya.smart.sdk.api;

public interface IGroupListener {
    void onDpUpdate(long groupId, String dps);

    void onGroupInfoUpdate(long groupId);

    void onGroupRemoved(long groupId);
}
