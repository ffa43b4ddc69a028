/*
 * Process-wide singleton cache holding classic mesh beans and SIG mesh beans, each keyed by mesh
 * id. It also holds a local online flag for each sub-device, keyed by the mesh id concatenated
 * with the node id. All three are plain HashMaps with no synchronization, so callers share them
 * as-is. A lookup for a device with no recorded flag reports offline.
 */
package com.tuya.sdk.bluemesh.mesh;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TuyaBlueMeshCache {

    private HashMap<String, TuyaBlueMeshBean> mMeshBeanHashMap;
    private HashMap<String, TuyaSigMeshBean> mSigMeshBeanHashMap;

    /**
     * Keys are meshId + nodeId with no separator, e.g. mesh "m1" and node "02" give "m102".
     */
    private HashMap<String, Boolean> mSubDevOnlineStatus;


    private static final TuyaBlueMeshCache ourInstance = new TuyaBlueMeshCache();

    public static TuyaBlueMeshCache getInstance() {
        return ourInstance;
    }

    private TuyaBlueMeshCache() {
        mMeshBeanHashMap = new HashMap<>(15);
        mSigMeshBeanHashMap = new HashMap<>(15);
        mSubDevOnlineStatus = new HashMap<>(15);

    }

    public void putTuyaBlueMesh(String meshId, TuyaBlueMeshBean blueMeshBean) {
        mMeshBeanHashMap.put(meshId, blueMeshBean);
    }

    public void removeTuyaBlueMesh(String meshId) {
        mMeshBeanHashMap.remove(meshId);
    }

    public TuyaBlueMeshBean getTuyaBlueMesh(String meshId) {
        return mMeshBeanHashMap.get(meshId);
    }

    public void putTuyaSigMesh(String meshId, TuyaSigMeshBean blueMeshBean) {
        mSigMeshBeanHashMap.put(meshId, blueMeshBean);
    }

    public void removeTuyaSigMesh(String meshId) {
        mSigMeshBeanHashMap.remove(meshId);
    }

    public TuyaSigMeshBean getTuyaSigMesh(String meshId) {
        return mSigMeshBeanHashMap.get(meshId);
    }

    public void setDevLocalOnline(String meshId, String nodeId) {
        mSubDevOnlineStatus.put(meshId + nodeId, true);
    }

    public void setDevLocalOffline(String meshId, String nodeId) {
        mSubDevOnlineStatus.put(meshId + nodeId, false);
    }

    public boolean isLocalOnline(String meshId, String nodeId) {
        String key = meshId + nodeId;
        Boolean result = mSubDevOnlineStatus.get(key);
        // A key that was never set, was removed, or was cleared returns false rather than null.
        if (result == null) {
            return false;
        }
        return result;
    }

    public void removeDev(String mesId, String nodeId) {
        mSubDevOnlineStatus.remove(mesId + nodeId);
    }


    public void clearDev() {
        mSubDevOnlineStatus.clear();
    }

    public void clearMeshDev(String meshId) {
        // Matching keys are gathered first and removed afterwards, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : mSubDevOnlineStatus.entrySet()) {
            // Matches on the key prefix, since each key begins with its mesh id.
            if (entry.getKey().startsWith(meshId)) {
                list.add(entry.getKey());
            }
        }
        for (String key : list) {
            mSubDevOnlineStatus.remove(key);
        }
    }

}
