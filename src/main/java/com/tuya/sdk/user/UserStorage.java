/*
 * Contract for a store that holds, saves and removes the current user, and reports login state and
 * country code.
 */
package com.tuya.sdk.user;

import com.tuya.smart.android.user.api.IUserStorage;
import com.tuya.smart.android.user.bean.User;

public interface UserStorage {

    void setUserStorage(IUserStorage iUserStorage);

    User getUser();

    boolean saveUser(User user);

    boolean removeUser();

    boolean isLogin();

    String getCountryCode();

}
