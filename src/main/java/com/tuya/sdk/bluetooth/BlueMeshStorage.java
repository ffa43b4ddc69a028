/*
 * Persists a list of BlueMeshBean records as one JSON string in a SharedPreferences file, under a
 * key made of a fixed prefix plus the logged-in user's session id. Every read and write rebuilds
 * that key, so a user change switches lists without recreating the shared instance. saveMesh and
 * removeMesh load the whole list, edit it in memory and write it all back through saveMeshList.
 */
package com.tuya.sdk.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.bean.BlueMeshBean;

import java.util.ArrayList;
import java.util.List;

public class BlueMeshStorage {
    public static final String PREF_FILE_NAME = "bule_mesh_storage";
    public SharedPreferences prefs;

    public static BlueMeshStorage instance;

    // Storage key; the logged-in user's session id is appended to it
    public static String meshKey = "bule_mesh";

    private static final String MESH_KEY_PREFIX = "bule_mesh";

    public BlueMeshStorage(Context context) {
        prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Called here only to fill the static meshKey; the returned key is discarded.
        currentMeshKey();
    }

    /**
     * Builds the storage key from the currently logged-in user's session id on each call.
     */
    private static String currentMeshKey() {
        // With no user plugin or no user the key stays the bare prefix; a sid of abc gives
        // bule_meshabc.
        String key = MESH_KEY_PREFIX;
        ITuyaUserPlugin userPlugin = PluginManager.service(ITuyaUserPlugin.class);
        if (userPlugin != null) {
            User user = userPlugin.getUserInstance().getUser();
            if (user != null) {
                key = key + user.getSid();
            }
        }
        meshKey = key;
        return key;
    }


    public static synchronized BlueMeshStorage getInstance() {
        if (instance == null) {
            instance = new BlueMeshStorage(TuyaSdk.getApplication());
        }
        return instance;
    }

    public List<BlueMeshBean> getMeshList() {
        // Never returns null: a missing key yields a new empty list.
        String listStr = prefs.getString(currentMeshKey(), null);
        List<BlueMeshBean> list = null;
        if (listStr != null) {
            list = JSONObject.parseArray(listStr, BlueMeshBean.class);
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public void saveMeshList(List<BlueMeshBean> meshList) {
        prefs.edit().putString(currentMeshKey(), JSONObject.toJSONString(meshList)).apply();
    }

    public void saveMesh(BlueMeshBean meshBean) {
        if (meshBean == null) return;
        boolean isExist = false;
        List<BlueMeshBean> list = getMeshList();
        int size = list.size();
        // No break, so every entry with an equal meshId is replaced; TextUtils.equals also matches
        // two null ids. With no match the bean is appended.
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(list.get(i).getMeshId(),meshBean.getMeshId())) {
                list.set(i, meshBean);
                isExist = true;
            }
        }
        if (!isExist) {
            list.add(meshBean);
        }
        saveMeshList(list);
    }

    public void removeMesh(String meshId) {
        boolean isExist = false;
        List<BlueMeshBean> list = getMeshList();
        int size = list.size();
        // Only the first match is removed; the break also stops the loop from using the cached
        // size after the list has shrunk.
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(list.get(i).getMeshId(),meshId)) {
                list.remove(i);
                isExist = true;
                break;
            }
        }
        // Writes only when something was removed, so an unknown meshId leaves storage untouched.
        if (isExist) {
            saveMeshList(list);
        }
    }

    public void clearMeshList() {
        // Removes only the current user's entry; lists stored under other session ids remain.
        prefs.edit().remove(currentMeshKey()).apply();
    }
}
