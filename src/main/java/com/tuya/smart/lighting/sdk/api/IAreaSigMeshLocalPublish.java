/*
 * Declares one publish call that takes a project id, a dps string and an AreaBean, and reports its
 * outcome through an IResultCallback.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.api.IResultCallback;

public interface IAreaSigMeshLocalPublish {
    void publish(long projectId, String dps, AreaBean areaBean, IResultCallback callback);
}
