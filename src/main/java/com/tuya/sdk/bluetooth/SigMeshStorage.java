/*
 * Persists SIG mesh data in one multi-process SharedPreferences file through a lazily created
 * singleton. Sequence numbers and addresses are stored as ints keyed by prefix plus mesh id, and
 * read as 0 when absent. The mesh list is one JSON array under a key that adds the logged-in
 * user's sid, so the list methods act on the current user's list. The single-bean methods read the
 * whole list, edit it in memory and write it back.
 */
package com.tuya.sdk.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.List;

public class SigMeshStorage {
    public static final String STORAGE_NAME = "sig_mesh_storage";
    public static String SEQ_KEY_PREFIX = "sig_mesh_seq";
    public static String ADDRESS_KEY_PREFIX = "sig_mesh_address";
    public static String MESH_KEY_PREFIX = "sig_mesh";
    public static SigMeshStorage instance;

    public SharedPreferences preferences;

    public SigMeshStorage(Context context) {
        this.preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_MULTI_PROCESS);
        // The current user's sid is appended to the prefix on each access, so the key follows
        // whichever account is logged in.
    }

    /**
     * Falls back to the bare prefix when there is no user plugin, user instance or user, so data
     * saved without a login shares one key.
     */
    private static String meshKey() {
        ITuyaUserPlugin userPlugin = PluginManager.service(ITuyaUserPlugin.class);
        if (userPlugin == null || userPlugin.getUserInstance() == null
                || userPlugin.getUserInstance().getUser() == null) {
            return MESH_KEY_PREFIX;
        }
        return MESH_KEY_PREFIX + userPlugin.getUserInstance().getUser().getSid();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, built from the SDK's
     * application context.
     */
    public synchronized static SigMeshStorage getInstance() {
        if (null == instance) {
            instance = new SigMeshStorage(TuyaSdk.getApplication());
        }
        return instance;
    }

    public void setSeq(int seq, String meshId) {
        preferences.edit().putInt(SEQ_KEY_PREFIX + meshId, seq).apply();
    }

    public int getSeq(String meshId) {
        return preferences.getInt(SEQ_KEY_PREFIX + meshId, 0);
    }

    public void setAddress(int address, String meshId) {
        preferences.edit().putInt(ADDRESS_KEY_PREFIX + meshId, address).apply();
    }

    public int getAddress(String meshId) {
        return preferences.getInt(ADDRESS_KEY_PREFIX + meshId, 0);
    }

    /**
     * Returns an empty mutable list, never null, when nothing is stored or the JSON parses to
     * null.
     */
    public List<SigMeshBean> getMeshBeans() {
        List<SigMeshBean> meshList = null;
        String meshStr = preferences.getString(meshKey(), null);
        if (meshStr != null) {
            meshList = JSONObject.parseArray(meshStr, SigMeshBean.class);
        }
        if (meshList == null) {
            meshList = new ArrayList<>();
        }
        return meshList;
    }

    public void saveMeshBeans(List<SigMeshBean> list) {
        preferences.edit()
                .putString(meshKey(), JSONObject.toJSONString(list))
                .apply();
    }

    public void saveMeshBean(SigMeshBean bean) {
        if (bean == null) {
            return;
        }
        boolean isSaved = false;
        List<SigMeshBean> list = getMeshBeans();
        int size = list.size();
        // Every entry whose mesh id matches is replaced, not just the first; if none matches, the
        // bean is appended, so an empty list gains one entry.
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(list.get(i).getMeshId(), bean.getMeshId())) {
                list.set(i, bean);
                isSaved = true;
            }
        }
        if (!isSaved) {
            list.add(bean);
        }
        saveMeshBeans(list);
    }

    public void removeMeshBean(String meshId) {
        boolean isRemoved = false;
        List<SigMeshBean> list = getMeshBeans();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Only the first match is removed and the loop stops, so the shrunken list is never
            // indexed past its end; nothing is written when no entry matches.
            if (TextUtils.equals(list.get(i).getMeshId(), meshId)) {
                list.remove(i);
                isRemoved = true;
                break;
            }
        }
        if (isRemoved) {
            saveMeshBeans(list);
        }
    }

    public void clearMeshBeans() {
        preferences.edit().remove(meshKey()).apply();
    }

}
