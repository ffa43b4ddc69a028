/*
 * Process-wide singleton holding three in-memory maps: search sessions and mesh beans keyed by
 * MAC, and boolean flags keyed by two joined strings. Entries stay until they are removed or, for
 * flags, cleared.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SigMeshCache {
    public static final SigMeshCache instance = new SigMeshCache();

    public HashMap<String, SearchDeviceBean> sessions;
    public HashMap<String, TuyaSigMeshBean> sigMeshBeans;

    /**
     * Flag keys are s + k with no separator, so ("ab", "c") and ("a", "bc") share one entry;
     * removeFlagsWithPrefix uses that joining to drop every flag whose key starts with a given
     * prefix.
     */
    public HashMap<String, Boolean> flags;

    public SigMeshCache() {
        sessions = new HashMap(15);
        this.sigMeshBeans = new HashMap(15);
        this.flags = new HashMap(15);
    }

    public static SigMeshCache getInstance() {
        return instance;
    }

    public void putSession(String mac, SearchDeviceBean session) {
        sessions.put(mac, session);
    }

    public void removeSession(String mac) {
        sessions.remove(mac);
    }

    public SearchDeviceBean getSession(String mac) {
        return sessions.get(mac);
    }

    public void putBean(String mac, TuyaSigMeshBean tuyaSigMeshBean) {
        sigMeshBeans.put(mac, tuyaSigMeshBean);
    }

    public void removeBean(String mac) {
        sigMeshBeans.remove(mac);
    }

    public TuyaSigMeshBean getBean(String mac) {
        return sigMeshBeans.get(mac);
    }

    public void setFlag(String s, String k) {
        this.flags.put(s + k, true);
    }

    public void resetFlag(String s, String k) {
        this.flags.put(s + k, false);
    }

    /**
     * An absent flag reads as false, the same as one reset with resetFlag.
     */
    public boolean isFlagSet(String s, String k) {
        Boolean flag = this.flags.get(s + k);
        return flag != null ? flag : false;
    }

    public void removeFlag(String s, String k) {
        this.flags.remove(s + k);
    }
    public void clearFlags() {
        this.flags.clear();
    }

    /**
     * Matching keys are collected first and removed afterwards, because removing from a HashMap
     * while iterating its entry set can throw ConcurrentModificationException.
     */
    public void removeFlagsWithPrefix(String prefix) {
        List<String> keysToRemove = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                keysToRemove.add(entry.getKey());
            }
        }
        for (String key : keysToRemove) {
            flags.remove(key);
        }
    }
}
