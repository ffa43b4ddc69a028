/*
 * Declares the account operations: reading the current user and login state, logging out, editing
 * nickname and time zone, and the login, registration, verification-code and password calls for
 * the phone, uid and SaaS flows. Apart from the two queries, every operation is asynchronous and
 * reports through its callback rather than a return value. The SaaS calls take their extra fields
 * as a free-form map beside the country code.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;

import java.util.Map;

/**
 * The user account: session, login, register, codes and profile.
 */
public interface ITuyaUser {
    User getUser();

    boolean isLogin();

    void logout(ILogoutCallback callback);

    void updateNickName(String nickName, IReNickNameCallback callback);

    void updateTimeZone(String timezoneId, IResultCallback callback);

    void getUserPermissions(ITuyaResultCallback<UserPermissionData> callback);

    void withdrawAccount(String countryCode, ITuyaResultCallback<Boolean> callback);

    void getKeyFromPassword(String password, ITuyaResultCallback<String> callback);

    void loginWithPhone(String code, String countryCode, String phone, ILoginCallback callback);

    void loginWithUidForSaas(String countryCode, String uid, String password, ILoginCallback callback);

    void saasLogin(String countryCode, Map<String, Object> params, String password, ILoginCallback callback);

    void saasRegister(String countryCode, Map<String, Object> params, String password, IRegisterCallback callback);

    void saasGetVerifyCode(String countryCode, Map<String, Object> params, IResultCallback callback);

    void saasModifyPassword(String countryCode, String password, Map<String, Object> params, IResultCallback callback);

    /**
     * The code type is a plain int, and this interface does not list which values it accepts.
     */
    void checkCodeWithUserName(String code, String options, String userName, String countryCode, int codeType, IResultCallback callback);
}
