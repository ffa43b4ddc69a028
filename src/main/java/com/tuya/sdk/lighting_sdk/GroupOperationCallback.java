/*
 * Callback pair for a group operation: success with a types string, or failure with an error name.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.sdk.bean.GroupBean;

public abstract class GroupOperationCallback {

    public abstract void onGroupSuccess(GroupBean groupBean, String types);

    public abstract void onGroupFailure(GroupBean groupBean, String errorName);
}
