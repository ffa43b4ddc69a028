package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

/**
 * Where the logged-in user is kept between sessions.
 */
public interface IUserStorage {

    /**
     * store and remove report whether they worked. load gives back the kept user.
     */
    boolean store(User user);

    User load();

    boolean remove();
}
