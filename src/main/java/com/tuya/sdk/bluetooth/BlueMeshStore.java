/*
 * Contract for a registry of BlueMeshBean objects looked up by mesh id, with bulk replacement and
 * teardown.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.List;

public interface BlueMeshStore {
    List<BlueMeshBean> getBlueMeshList();
    BlueMeshBean getBlueMeshBean(String meshId);
    void removeBlueMesh(String meshId);
    void addBlueMesh(BlueMeshBean bean);

    void updateBuleMesh(List<BlueMeshBean> list);

    void onDestroy();
}
