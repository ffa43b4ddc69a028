/*
 * Storage that keeps nothing: store and remove report false, load yields null, and the Context is
 * ignored, so a session backed by it never finds a saved user.
 */
package com.tuya.sdk.user;

import android.content.Context;

import com.tuya.smart.android.user.api.IUserStorage;
import com.tuya.smart.android.user.bean.User;

public class NoOpUserStorage implements IUserStorage {

    public static final String STORAGE_NAME = "TuyaUserStorage";

    public NoOpUserStorage(Context context) {
    }

    @Override
    public boolean store(User user) {
        return false;
    }

    @Override
    public User load() {
        return null;
    }

    @Override
    public boolean remove() {
        return false;
    }
}
