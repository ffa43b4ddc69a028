/*
 * Contract for a cache of mesh beans that can be listed, looked up by mesh id, added, removed,
 * replaced in bulk and released through onDestroy.
 */
package com.tuya.sdk.bluemesh.interior;

import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.List;

public interface IMeshCache {

    /**
     * 获取本地网关列表
     */
    List<BlueMeshBean> getBlueMeshList();

     /**
     * 根据 mesh id 获取网关信息
     */
    BlueMeshBean getBlueMeshBean(String meshId);

    /**
     * 移除网关
     */
    void removeBlueMesh(String meshId);

    /**
     * 添加网关
     */
    void addBlueMeah(BlueMeshBean bizResult);

    /**
     * 更新网关
     */
    void updateBuleMesh(List<BlueMeshBean> list);

    void onDestroy();

}
