/*
 * Keeps SceneBean objects in memory behind one shared instance that getInstance returns from
 * SingletonHolder. It holds two lists, which setSceneList and setScenes replace as a whole, and
 * three maps keyed by scene id. The getters return the live collections, not copies, so a caller's
 * changes are seen by every other user of the instance.
 */
package com.tuya.sdk.scenelib;

import com.tuya.smart.home.sdk.bean.scene.SceneBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneCache {

    /**
     * INSTANCE is created when the holder class is first initialized.
     */
    public static class SingletonHolder {
        public static final SceneCache INSTANCE = new SceneCache();

        public static SceneCache getInstance() {
            return INSTANCE;
        }
    }

    /**
     * scenes and sceneList are independent lists with separate setters and getters.
     */
    public List<SceneBean> scenes;
    public List<SceneBean> sceneList;
    /**
     * scenesById, cachedScenesById and tempScenesById are separate maps keyed by
     * SceneBean.getId(). Each has its own put, get and remove methods, and a put with an existing
     * id replaces the earlier entry.
     */
    public Map<String, SceneBean> scenesById;
    public Map<String, SceneBean> cachedScenesById;
    public Map<String, SceneBean> tempScenesById;

    public SceneCache() {
        scenes = new ArrayList<>();
        sceneList = new ArrayList<>();
        scenesById = new HashMap<>();
        cachedScenesById = new HashMap<>();
        tempScenesById = new HashMap<>();
    }

    /**
     * Delegates to the holder, so every call returns the same object.
     */
    public static SceneCache getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * The list is cleared before copying. Passing the list that getSceneList returns therefore
     * leaves it empty, and a null argument throws after the old contents are already gone.
     */
    public void setSceneList(List<SceneBean> sceneBeans) {
        sceneList.clear();
        sceneList.addAll(sceneBeans);
    }

    public List<SceneBean> getSceneList() {
        return sceneList;
    }

    public void putScene(SceneBean sceneBean) {
        scenesById.put(sceneBean.getId(), sceneBean);
    }

    public void removeScene(String sceneId) {
        scenesById.remove(sceneId);
    }

    /**
     * Returns the backing map itself, so puts or removes through it change the cache.
     */
    public Map<String, SceneBean> getSceneMap() {
        return scenesById;
    }

    public SceneBean getScene(String sceneId) {
        return scenesById.get(sceneId);
    }

    public Map<String, SceneBean> getCachedSceneMap() {
        return cachedScenesById;
    }

    public void putSceneToCache(SceneBean sceneBean) {
        cachedScenesById.put(sceneBean.getId(), sceneBean);
    }

    public SceneBean getSceneFromCache(String sceneId) {
        return cachedScenesById.get(sceneId);
    }

    public void removeSceneFromCache(String sceneid) {
        cachedScenesById.remove(sceneid);
    }

    public void putTempScene(SceneBean sceneBean) {
        tempScenesById.put(sceneBean.getId(), sceneBean);
    }

    public SceneBean getTempScene(String sceneId) {
        return tempScenesById.get(sceneId);
    }

    public void removeTempScene(String sceneId) {
        // An id that is not present leaves the map unchanged.
        if (tempScenesById.containsKey(sceneId)) {
            tempScenesById.remove(sceneId);
        }
    }

    /**
     * Same clear-then-copy order as setSceneList, with the same empty result if getScenes' own
     * list is passed in.
     */
    public void setScenes(List<SceneBean> list) {
        scenes.clear();
        scenes.addAll(list);
    }

    public List<SceneBean> getScenes() {
        return scenes;
    }

    /**
     * Empties scenes, sceneList, scenesById and tempScenesById. Entries in cachedScenesById are
     * kept.
     */
    public void clearAll() {
        scenes.clear();
        tempScenesById.clear();
        sceneList.clear();
        scenesById.clear();
    }
}
