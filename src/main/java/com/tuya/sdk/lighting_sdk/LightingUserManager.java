/*
 * Exposes the lighting user API by forwarding sign-up, login, password, verification-code,
 * nickname, logout and account calls to the user instance of a user plugin supplied by
 * PluginManager. The plugin is looked up once in the constructor, and getInstance lazily creates
 * one shared manager under the class lock. Several methods first build a parameter map with fixed
 * keys and then hand it over together with the callback. Fetching permissions also fills the cache
 * of a permission plugin, which is looked up on each call and may be absent.
 */
package com.tuya.sdk.lighting_sdk;

import androidx.annotation.Nullable;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPermissionsPlugin;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingUser;
import com.tuya.smart.lighting.sdk.bean.UserPermissionBean;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.HashMap;
import java.util.HashSet;

public class LightingUserManager implements ILightingUser {

    /**
     * Set by getInstance; the constructor is public, so other instances can still be created
     * directly.
     */
    public static LightingUserManager instance;
    public final ITuyaUserPlugin userPlugin;

    public LightingUserManager() {
        userPlugin = PluginManager.service(ITuyaUserPlugin.class);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LightingUserManager getInstance() {
        if (instance == null) {
            instance = new LightingUserManager();
        }
        return instance;
    }

    @Override
    public void getKeyFromPassword(String password, final ITuyaResultCallback<String> callback) {
        userPlugin.getUserInstance().getKeyFromPassword(password, callback);
    }

    @Override
    public void fetchUserPermissions(ITuyaResultCallback<UserPermissionData> callback) {
        // Looked up on each call; when it is null, the permission data still reaches the callback
        // but nothing is cached.
        final ILightingPermissionsPlugin lightSDKMPlugin = PluginManager.service(ILightingPermissionsPlugin.class);
        userPlugin.getUserInstance().getUserPermissions(new ITuyaResultCallback<UserPermissionData>() {
            @Override
            public void onSuccess(UserPermissionData result) {
                if (result != null) {
                    // Resource codes go into a set, so duplicate codes collapse to one entry.
                    HashSet<String> resources = new HashSet<>();
                    if (result.getResources() != null && !result.getResources().isEmpty()) {
                        for (UserPermissionBean bean : result.getResources()) {
                            resources.add(bean.getResourceCode());
                        }
                        // The cache is replaced only when the list has entries; a null or empty
                        // list leaves the previous cache as it was, while the account flag below
                        // is still updated.
                        if (lightSDKMPlugin != null) {
                            lightSDKMPlugin.getUserPermissions().setCache(resources);
                        }
                    }
                    if (lightSDKMPlugin != null) {
                        lightSDKMPlugin.getUserPermissions().setUserAccount(result.isMainAccount());
                    }
                }
                // The callback runs after the cache is updated, so its handler can read the new
                // permissions; a null result is passed on as well.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // On failure the callback is told first, and the cache is then marked as failed.
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
                if (lightSDKMPlugin != null) {
                    lightSDKMPlugin.getUserPermissions().setCacheError();
                }
            }
        });
    }

    @Override
    public void registerWithUserName(String userName, String pwd, String code, String phoneCode, IRegisterCallback callback) {
        // The password goes both into the map and in as its own argument, and sendType is sent as
        // the fixed value 99.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("loginName", userName);
        paramMap.put("loginPassword", pwd);
        paramMap.put("code", code);
        paramMap.put("countryCode", phoneCode);
        paramMap.put("sendType", 99);
        userPlugin.getUserInstance().saasRegister(phoneCode, paramMap, pwd, callback);
    }

    @Override
    public void loginWithVerifyCode(String phoneCode, String countryCode, String code, ILoginCallback callback) {
        // Arguments are handed on in the order code, countryCode, phoneCode.
        userPlugin.getUserInstance().loginWithPhone(code, countryCode, phoneCode,  callback);
    }

    @Override
    public void resetPassword(String userName, String code, String pwd, String phoneCode, IResultCallback callback) {
        // Unlike registration, the user name goes under adminName and the new password under
        // newPassword.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("adminName", userName);
        paramMap.put("newPassword", pwd);
        paramMap.put("code", code);
        paramMap.put("countryCode", phoneCode);
        paramMap.put("sendType", 99);
        userPlugin.getUserInstance().saasModifyPassword(phoneCode, pwd, paramMap, callback);
    }

    @Override
    public void sendVerifyCodeWithUserName(String userName, int type, String phoneCode, IResultCallback callback) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("adminName", userName);
        paramMap.put("codeType", type);
        paramMap.put("countryCode", phoneCode);
        // Adds a fixed industryType alongside the code type the caller chose.
        paramMap.put("industryType", "illumination");
        paramMap.put("sendType", 99);
        userPlugin.getUserInstance().saasGetVerifyCode(phoneCode, paramMap, callback);
    }

    @Override
    public void loginWithUserName(String countryCode, String userName, String code, ILoginCallback callback) {
        HashMap<String, Object> paramMap = new HashMap<>();
        // Only the country code and login name go into the map; the code is passed separately.
        paramMap.put("countryCode", countryCode);
        paramMap.put("loginName", userName);
        userPlugin.getUserInstance().saasLogin(countryCode, paramMap, code, callback);
    }

    @Override
    public void updateNickname(String nickname, IReNickNameCallback callback) {
        userPlugin.getUserInstance().updateNickName(nickname, callback);
    }

    @Override
    public void logout(ILogoutCallback callback) {
        userPlugin.getUserInstance().logout(callback);
    }

    @Override
    public void withdrawAccount(String countryCode, ITuyaResultCallback callback) {
        userPlugin.getUserInstance().withdrawAccount(countryCode,callback);
    }

    @Override
    public void checkCodeWithUserName(String ucode, String countryCode, String username, IResultCallback callback) {
        // Passes a fixed empty string and 0 along with the other values, and puts username before
        // countryCode, the reverse of this method's own parameter order.
        userPlugin.getUserInstance().checkCodeWithUserName(ucode,"",username,countryCode,0,callback);
    }

    @Override
    public void loginWithUid(String userName, String countryCode, String code, ILoginCallback callback) {
        // Hands on countryCode first, then userName and code.
        userPlugin.getUserInstance().loginWithUidForSaas(countryCode,userName,code,callback);
    }

    @Nullable
    @Override
    public User getUser() {
        // Marked Nullable, so callers must check the result.
        return userPlugin.getUserInstance().getUser();
    }

    @Override
    public boolean isLogin() {
        return userPlugin.getUserInstance().isLogin();
    }
}
