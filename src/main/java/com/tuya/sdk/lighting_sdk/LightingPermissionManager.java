/*
 * Holds the current user's permitted action ids and an account flag, both in memory and in
 * preferences under a key derived from a hash of the user id. setCache and setCacheError both mark
 * the cache ready. Views queued with addItem are then applied through IdentityViewBinder once
 * setCacheError runs or setCache receives a non-null set. isPermitted reloads the set from
 * preferences whenever the in-memory copy is empty, and onDestroy clears memory but leaves storage
 * alone.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.lighting.sdk.api.ILightingPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class LightingPermissionManager implements ILightingPermissions {

    public static final String TAG = LightingPermissionManager.class.getSimpleName();

    public volatile HashSet<String> permissionSet = new HashSet<>();
    public volatile boolean userAccount = false;
    /**
     * Static, so every instance shares it, unlike the rest of the state.
     */
    public volatile static boolean cacheReady = false;

    /**
     * Views waiting for permission data. addItem appends to it, and both flushItems and onDestroy
     * empty it.
     */
    public final List<PermissionItem> items = new ArrayList<>();

    public static volatile LightingPermissionManager instance;

    public String uid;
    /**
     * The decimal string of hashOf(uid). The permission set is stored under this key and the
     * account flag under this key plus the suffix.
     */
    public String cacheKey;
    /**
     * The account flag is kept beside the permission set, under the set's key with this suffix.
     */
    public static final String USER_ACCOUNT_SUFFIX = "_account";

    public static synchronized LightingPermissionManager getInstance() {
        if (instance == null) {
            synchronized (LightingPermissionManager.class) {
                if (instance == null) {
                    instance = new LightingPermissionManager();
                }
            }
        }
        return instance;
    }


    public LightingPermissionManager() {
        initUserKey();
    }

    private void initUserKey() {
        // With no logged-in user, the uid falls back to "default", so all such sessions share one
        // storage key.
        if (TuyaUserHolder.getUser() != null && TuyaUserHolder.getUser().getUser() != null) {
            uid = TuyaUserHolder.getUser().getUser().getUid();
        } else {
            uid = "default";
        }
        // For example, if the hashCode is 65537 (0x00010001), then h>>>16 is 1, the XOR gives
        // 65536, and the key becomes "65536".
        cacheKey = String.valueOf(hashOf(uid));
    }

    /**
     * Folds the high 16 bits into the low ones, the same mixing java.util.HashMap applies. A null
     * input yields 0.
     */
    public static int hashOf(Object u) {
        int h;
        return (u == null) ? 0 : (h = u.hashCode()) ^ (h >>> 16);
    }

    private HashSet<String> getPermissionSet() {
        // An empty set counts as not loaded, so a user with no permissions causes a storage read
        // on every check.
        if (permissionSet.isEmpty()) {
            permissionSet = loadPermissionSet();
        }
        return permissionSet;
    }

    private HashSet<String> loadPermissionSet() {
        // The key is recomputed before every load and save, so storage follows whichever user is
        // logged in now, not the one at construction.
        initUserKey();
        return PreferencesUtil.getStringSet(cacheKey);
    }

    private boolean loadUserAccount() {
        initUserKey();
        return PreferencesUtil.getBoolean(cacheKey + USER_ACCOUNT_SUFFIX, false);
    }

    private void flushItems() {
        if (!items.isEmpty()) {
            for (PermissionItem item : items) {
                // Each queued view gets the binder call it was registered with. The queue is then
                // emptied, so no item is applied twice.
                IdentityViewBinder.applyIdentityAction(item.getView(), item.getViewTag(), item.getKey(), item.getActionType(), item.isRootView());
            }
        }
        items.clear();
    }

    private void saveUserAccount(boolean isUserAccount) {
        initUserKey();
        PreferencesUtil.set(cacheKey + USER_ACCOUNT_SUFFIX, isUserAccount);
    }

    private void savePermissionSet(HashSet<String> set) {
        initUserKey();
        PreferencesUtil.set(cacheKey, set);
    }

    public boolean hasUserAccount() {
        // Reads from storage only when the in-memory flag is false.
        return userAccount || loadUserAccount();
    }


    @Override
    public void setCacheError() {
        // Marks the cache ready without new data, so queued views are applied against whatever
        // permissions are already held.
        cacheReady = true;

        flushItems();
    }

    public synchronized boolean isCacheReady() {
        return cacheReady;
    }

    public void addItem(PermissionItem item) {
        items.add(item);
    }


    @Override
    public void setCache(HashSet<String> set) {
        cacheReady = true;
        // A null set leaves the previous permissions and queued items untouched, though
        // cacheReady is still set.
        if (set != null) {
            // Refills the existing set in place rather than replacing the field, then writes the
            // same contents to storage.
            permissionSet.clear();
            permissionSet.addAll(set);
            savePermissionSet(set);
            flushItems();
        }
    }

    @Override
    public void setUserAccount(boolean isAccount) {
        userAccount = isAccount;
        saveUserAccount(isAccount);
    }

    public boolean isPermitted(String actionId) {
        // The return value is ignored, but the call may replace permissionSet, so the next line
        // reads the refreshed field.
        getPermissionSet();
        return permissionSet.contains(actionId);
    }

    public void onDestroy() {
        // Storage is not cleared, so a later isPermitted reloads the saved set for the current
        // user.
        cacheReady = false;
        items.clear();
        permissionSet.clear();
    }
}
