/*
 * Handles the user account. It registers, logs in by user name, verification code or uid, resets
 * passwords, sends and checks verification codes, renames the user, logs out and withdraws the
 * account. It also derives a key string from a password and fetches user permissions. getUser and
 * isLogin return synchronously, while all other calls answer through callbacks.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.sdk.api.IResultCallback;

public interface ILightingUser {
    /**
     * Returns the derived key as a String through the callback, not synchronously.
     */
    void getKeyFromPassword(String password, ITuyaResultCallback<String> callback);
    void fetchUserPermissions(ITuyaResultCallback<UserPermissionData> callback);
    void registerWithUserName(String userName, String pwd, String code, String phoneCode, IRegisterCallback callback);
    void loginWithVerifyCode(String phoneCode, String countryCode, String code, ILoginCallback callback);
    void resetPassword(String userName, String code, String pwd, String phoneCode, IResultCallback callback);
    /**
     * type is an int whose values the interface does not define.
     */
    void sendVerifyCodeWithUserName(String userName, int type, String phoneCode, IResultCallback callback);
    void loginWithUserName(String countryCode, String userName, String code, ILoginCallback callback);
    void updateNickname(String nickname, IReNickNameCallback callback);
    void logout(ILogoutCallback callback);
    /**
     * The callback is a raw ITuyaResultCallback, so its result type is not checked.
     */
    void withdrawAccount(String countryCode, ITuyaResultCallback callback);
    void checkCodeWithUserName(String ucode, String countryCode, String username, IResultCallback callback);
    void loginWithUid(String userName, String countryCode, String code, ILoginCallback callback);
    User getUser();
    boolean isLogin();
}
