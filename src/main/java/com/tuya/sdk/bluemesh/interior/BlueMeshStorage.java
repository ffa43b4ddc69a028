/*
 * Stores the user's list of BlueMeshBean records as one fastjson string in a SharedPreferences
 * file, under the per-user key from meshKey. queryBlueMesh and setBlueMesh are the only paths to
 * that string. Adding and removing one bean each load the whole list, change it in memory and
 * write all of it back.
 */
package com.tuya.sdk.bluemesh.interior;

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

    private SharedPreferences mSharedPref;
    private static BlueMeshStorage mBuleMeshStorage;
    private static final String BULE_MESH = "bule_mesh";
    private static final String SHARED_NAME = "bule_mesh_storage";

    private BlueMeshStorage(Context ctx) {
        // The file name is shared by every user, so users are kept apart only by the key from
        // meshKey.
        mSharedPref = ctx.getSharedPreferences(SHARED_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The preference key: BULE_MESH with the current user's sid appended, so each user's list is
     * kept under its own key. It is built on each call, so a user who logs in later gets their own.
     */
    private static String meshKey() {
        ITuyaUserPlugin userPlugin = PluginManager.service(ITuyaUserPlugin.class);
        if (userPlugin != null) {
            User user = userPlugin.getUserInstance().getUser();
            if (user != null) {
                return BULE_MESH + user.getSid();
            }
        }
        return BULE_MESH;
    }

    /**
     * Lazily creates the single instance from the SDK application context. It is synchronized so
     * two threads cannot each build one.
     */
    public static synchronized BlueMeshStorage getInstance() {
        if (mBuleMeshStorage == null) {
            mBuleMeshStorage = new BlueMeshStorage(TuyaSdk.getApplication());
        }
        return mBuleMeshStorage;
    }

    public List<BlueMeshBean> queryBlueMesh() {
        List<BlueMeshBean> list = null;
        // A missing key gives null here, and parsing is skipped.
        String localBlueMesh = mSharedPref.getString(meshKey(), null);
        if (localBlueMesh != null) {
            list = JSONObject.parseArray(localBlueMesh, BlueMeshBean.class);
        }
        // Callers never get null. A missing key and a parse that yields null both end in an empty
        // list.
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public void setBlueMesh(List<BlueMeshBean> data) {
        // apply writes to disk in the background, but the preferences in memory show the new value
        // at once. A later queryBlueMesh in this process therefore sees it.
        mSharedPref.edit()
                .putString(meshKey(), JSONObject.toJSONString(data))
                .apply();
    }

    public void addBlueMeshBean(BlueMeshBean data) {
        if(data == null){
            return;
        }
        boolean exists = false;
        List<BlueMeshBean> blueMeshBean = queryBlueMesh();
        int len = blueMeshBean.size();
        // The loop does not stop at the first match, so every entry with the same mesh id is
        // replaced. For example, with stored ids [a, b], adding b replaces index 1 and the size
        // stays 2. Adding c appends it, giving [a, b, c].
        for (int i=0; i<len; i++) {
            if (TextUtils.equals(blueMeshBean.get(i).getMeshId(), data.getMeshId())) {
                blueMeshBean.set(i, data);
                exists = true;
            }
        }
        if(!exists){
            blueMeshBean.add(data);
        }
        setBlueMesh(blueMeshBean);
    }

    public void removeBlueMesh(String buleMeshId) {
        boolean exists = false;
        List<BlueMeshBean> blueMeshBean = queryBlueMesh();
        int len = blueMeshBean.size();
        // The break is needed. After remove(i), later items shift left while len keeps the old
        // size, so going on would skip an entry and could index past the end. Only the first match
        // is removed.
        for (int i=0; i<len; i++) {
            if (TextUtils.equals(blueMeshBean.get(i).getMeshId(), buleMeshId)) {
                blueMeshBean.remove(i);
                exists = true;
                break;
            }
        }
        // When no entry matched, nothing is written.
        if(exists){
            setBlueMesh(blueMeshBean);
        }
    }
    public void clear() {
        // Only the current user's key is removed. Lists stored under other users' keys stay.
        mSharedPref.edit()
                .remove(meshKey())
                .apply();
    }
}
