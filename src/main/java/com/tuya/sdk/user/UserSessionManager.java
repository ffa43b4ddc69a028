/*
 * Keeps the signed-in user in memory in front of a replaceable IUserStorage. The first read loads
 * the user from storage and caches it. Saving caches a clone and stores it, and removal clears the
 * cache before deleting. Login needs a cached user with non-empty uid and sid.
 */
package com.tuya.sdk.user;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.user.api.IUserStorage;
import com.tuya.smart.android.user.bean.User;

public class UserSessionManager extends BaseModel implements UserStorage {

    public IUserStorage storage;
    public User cachedUser;

    public UserSessionManager(Context context, IUserStorage storage) {
        super(context);
        this.storage = storage;
    }

    @Override
    public void setUserStorage(IUserStorage storage) {
        this.storage = storage;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public User getUser() {
        // A null load is not remembered, so each call asks storage again until a user appears.
        if (cachedUser == null) {
            cachedUser = storage.load();
        }
        return cachedUser;
    }

    @Override
    public boolean saveUser(User user) {
        // Caching a clone keeps later changes to the caller's object out of the session; a null
        // user throws here.
        cachedUser = user.clone();
        return storage.store(cachedUser);
    }

    @Override
    public boolean removeUser() {
        cachedUser = null;
        return storage.remove();
    }

    @Override
    public boolean isLogin() {
        // Loads the cache first, so with nothing stored this returns false.
        getUser();
        return cachedUser != null && !TextUtils.isEmpty(cachedUser.getUid())
                && !TextUtils.isEmpty(cachedUser.getSid());
    }

    @Override
    public String getCountryCode() {
        // Returns an empty string when no user can be loaded, never null from this branch.
        if (cachedUser == null) {
            getUser();
        }
        if (cachedUser == null) {
            return "";
        } else {
            return cachedUser.getPhoneCode();
        }
    }
}
