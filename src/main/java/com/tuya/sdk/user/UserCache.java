/*
 * Serves as the single ITuyaUser instance. It inherits the account calls and forwards the rest to
 * the models built once in the private constructor. Session reads and writes go to session,
 * nickname, time zone and phone login go to accountModel, and permissions go to userModel. The
 * saas and code-check calls map onto inherited methods with their arguments reordered. Every call
 * that answers through ITuyaResultCallback is adapted by toListener, and callers reach the object
 * only through getInstance.
 */
package com.tuya.sdk.user;

import android.content.Context;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaUser;

import java.util.Map;

/**
 * The user instance that TuyaUserPlugin hands out. It is the account manager itself (login,
 * register, codes, logout) and holds the session of the logged-in user and the other account
 * models; the ITuyaUser calls of the other parts go to them.
 */
public class UserCache extends UserManager implements ITuyaUser {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object; without
     * it another thread could see the reference before the constructor's field writes are visible.
     */
    private static volatile UserCache instance;

    public final UserSessionManager session;
    public final UserAccountModel accountModel;
    public final UserModel userModel;
    public final UserInfoModel userInfoModel;

    public static UserCache getInstance() {
        if (instance == null) {
            synchronized (UserCache.class) {
                // The outer check skips locking once the instance exists; this second check, under
                // the class lock, stops two threads that both saw null from building two
                // instances.
                if (instance == null) {
                    // Uses the application context that TuyaSdk holds at the first call; every
                    // later call returns this same object.
                    instance = new UserCache(TuyaSdk.getApplication());
                }
            }
        }
        return instance;
    }

    private UserCache(Context context) {
        super(context, null);
        // The session is the only model given a storage object; getUser, saveUser, removeUser and
        // isLogin all go through this session field.
        session = new UserSessionManager(context, new NoOpUserStorage(context));
        accountModel = new UserAccountModel(context, null);
        userModel = new UserModel(context);
        userInfoModel = new UserInfoModel(context, null);
    }

    @Override
    public User getUser() {
        return session.getUser();
    }

    public boolean saveUser(User user) {
        return session.saveUser(user);
    }

    public boolean removeUser() {
        return session.removeUser();
    }

    @Override
    public boolean isLogin() {
        return session.isLogin();
    }

    @Override
    public void updateNickName(String nickName, IReNickNameCallback callback) {
        accountModel.updateNickName(nickName, callback);
    }

    @Override
    public void updateTimeZone(String timezoneId, IResultCallback callback) {
        accountModel.updateTimeZone(timezoneId, callback);
    }

    @Override
    public void getUserPermissions(ITuyaResultCallback<UserPermissionData> callback) {
        userModel.getUserPermission(callback);
    }

    /**
     * Withdraws the logged-in account, whose password getKeyFromPassword checked first; the
     * session id is the withdrawal's key.
     */
    @Override
    public void withdrawAccount(String countryCode, ITuyaResultCallback<Boolean> callback) {
        User user = getUser();
        // With no logged-in user the value passed is null instead of the call stopping here;
        // toListener also tolerates a null callback.
        checkUserStatus(user == null ? null : user.getSid(), toListener(callback));
    }

    @Override
    public void getKeyFromPassword(String password, ITuyaResultCallback<String> callback) {
        fetchKey(password, toListener(callback));
    }

    @Override
    public void loginWithPhone(String code, String countryCode, String phone, ILoginCallback callback) {
        // The code arrives first but is passed third, after country code and phone; keep this
        // order in mind when changing either signature.
        accountModel.login(countryCode, phone, code, callback);
    }

    @Override
    public void loginWithUidForSaas(String countryCode, String uid, String password, ILoginCallback callback) {
        loginWithPassword(countryCode, uid, password, callback);
    }

    @Override
    public void saasLogin(String countryCode, Map<String, Object> params, String password, ILoginCallback callback) {
        loginByThirdParty(countryCode, params, password, callback);
    }

    @Override
    public void saasRegister(String countryCode, Map<String, Object> params, String password, IRegisterCallback callback) {
        registerByThirdParty(countryCode, params, password, callback);
    }

    @Override
    public void saasGetVerifyCode(String countryCode, Map<String, Object> params, IResultCallback callback) {
        bindThirdParty(countryCode, params, callback);
    }

    @Override
    public void saasModifyPassword(String countryCode, String password, Map<String, Object> params, IResultCallback callback) {
        requestAdminLogin(countryCode, password, params, callback);
    }

    @Override
    public void checkCodeWithUserName(String code, String options, String userName, String countryCode, int codeType, IResultCallback callback) {
        // The arguments are reordered: country code and user name go first, and options now
        // precede code.
        checkVerifyCode(countryCode, userName, options, code, codeType, callback);
    }

    /**
     * Success hands over only the result, failure only the response's error code and message;
     * response and api are dropped, and a null callback makes both paths do nothing.
     */
    private static <T> Business.ResultListener<T> toListener(final ITuyaResultCallback<T> callback) {
        return new Business.ResultListener<T>() {
            @Override
            public void onSuccess(BusinessResponse response, T result, String api) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse response, T result, String api) {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }
        };
    }
}
