/*
 * Declares callbacks for an area being created, removed or changed. Each carries the gid, and each
 * but the change callback carries the parent id.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;

public interface OnAreaChangeObserver {
    void onCreateArea(long gid, long parentId, SimpleAreaBean createdArea);

    void onRemoveArea(long gid, long parentId, long removedAreaId);

    void onAreaInfoChanged(long gid, long areaId, SimpleAreaBean changedArea);
}
