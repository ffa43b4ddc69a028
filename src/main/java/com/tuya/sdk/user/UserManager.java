/*
 * Runs the account operations of the user module: login, registration, password reset,
 * verification codes, QR-code login and binding, third-party accounts, logout and account
 * withdrawal. Nearly every public method sends one request through the shared UserApi in business2
 * and turns its Business.ResultListener outcome into the caller's callback, usually forwarding the
 * error code and message unchanged. The token-based login and register flows only make the token
 * request here. They hand the next step to a dedicated token listener built with this manager, the
 * callback and the credentials. The state these methods share is the UserApi instance, also
 * installed as LoginModel's business, and the UserCache singleton, which they read, save and
 * clear.
 */
package com.tuya.sdk.user;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.bean.KeyBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.api.ICheckAccountCallback;
import com.tuya.smart.android.user.api.IGetQRCodeTokenCallback;
import com.tuya.smart.android.user.api.IGetQRDeviceInfoCallBack;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.api.IResetPasswordCallback;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.android.user.bean.QRDeviceInfoBean;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 帐号管理类
 */
public class UserManager extends LoginModel {

    /**
     * The single UserApi every request here goes through. The constructor also stores it in
     * LoginModel's business field, so both classes refer to one instance.
     */
    public UserApi business2 = new UserApi();

    /**
     * The super constructor runs first, and business is reassigned only after it returns.
     */
    public UserManager(Context context, SafeHandler mHandler) {
        super(context, mHandler);
        // logout in LoginModel sends through business.
        super.business = business2;
    }

    /**
     * Static accessor that returns the same UserApi instance the given manager sends through.
     */
    public static UserApi getBusiness(UserManager userManager) {
        return userManager.business2;
    }

    /**
     * Returns true only when both fields are non-empty. The username is checked first, so for ("",
     * "") the only report is onError(WHAT_USERNAME_ERROR, "username error"). On a false result the
     * error has already gone to loginCallback, unless that callback is null, in which case it is
     * dropped. Callers must simply return.
     */
    private boolean validateCredentials(String username, String password, ILoginCallback loginCallback) {
        Result usernameResult = checkUsername(username);
        if (!usernameResult.isSuccess()) {
            if (loginCallback != null) {
                loginCallback.onError(usernameResult.getErrorCode(), usernameResult.getError());
            }
            return false;
        }

        Result passwordResult = checkPassword(password);
        if (!passwordResult.isSuccess()) {
            if (loginCallback != null) {
                loginCallback.onError(passwordResult.getErrorCode(), passwordResult.getError());
            }
            return false;
        }
        return true;
    }

    /**
     * Error codes carried by the Result that checkUsername and checkPassword build. They reach
     * callbacks as the first argument of onError.
     */
    public static final String USERNAME_ERROR_WHAT = "WHAT_USERNAME_ERROR";

    public static final String PASSWORD_ERROR_WHAT = "WHAT_PASSWORD_ERROR";

    /**
     * 校验用户名
     */
    private Result checkUsername(String userName) {
        // A no-argument Result is the outcome callers treat as success. Only null or zero-length
        // input (TextUtils.isEmpty) replaces it with an error Result, so a whitespace-only name
        // passes.
        Result result = new Result();
        if (TextUtils.isEmpty(userName)) {
            result = new Result(USERNAME_ERROR_WHAT, "username error");
        }


        return result;
    }

    /**
     * 校验密码
     */
    private Result checkPassword(String password) {
        // Same rule as checkUsername: null or "" fails, anything else passes. The SMS login also
        // uses it to check its code.
        Result result = new Result();
        if (TextUtils.isEmpty(password)) {
            result = new Result(PASSWORD_ERROR_WHAT, "password error");
        }
        return result;
    }

    /**
     * Calls onDestroy on business2, the same UserApi that LoginModel uses as business.
     */
    public void onDestroy() {
        business2.onDestroy();
    }

    public void loginByType(final String phoneCode, final String username, final String password,
                            final String token, final ILoginCallback loginCallback) {
        // The token argument only chooses the route. The exact string "email" goes to
        // loginByEmail, and any other value, null included, goes to loginByMobile.
        if ("email".equals(token)) {
            loginByEmail(phoneCode, username, password, loginCallback);
        } else {
            loginByMobile(phoneCode, username, password, loginCallback);
        }

    }

    public void loginByEmail(final String phoneCode, final String email,
                             final String password, final ILoginCallback loginCallback) {
        if(!validateCredentials(email, password, loginCallback)) {
            return;
        }


        // The password is not sent in this request. It travels inside the listener, which receives
        // this manager so it can continue the login after the token arrives.
        business2.getUsernameToken(phoneCode, email, false, "", new PasswordLoginTokenListener(this, loginCallback, password, phoneCode, email));
    }

    public void loginByMobile(final String phoneCode, final String mobile,
                              final String password, final ILoginCallback loginCallback) {
        if(!validateCredentials(mobile, password, loginCallback)) {
            return;
        }

        // Same request as loginByEmail, with the same flag and empty fourth argument. Only the
        // listener class differs.
        business2.getUsernameToken(phoneCode, mobile, false, "", new LoginTokenListener(this, loginCallback, password, phoneCode, mobile));

    }

    public void loginWithPassword(final String phoneCode, final String uid,
                                  final String password, final ILoginCallback loginCallback) {

        Result usernameResult = checkUsername(uid);
        if(!usernameResult.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(usernameResult.getErrorCode(), usernameResult.getError());
            }
            return;
        }

        Result passwordResulrt = checkPassword(password);
        if(!passwordResulrt.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(passwordResulrt.getErrorCode(), passwordResulrt.getError());
            }
            return;
        }

    // Same empty-field checks as validateCredentials, written out inline. This path asks for the
    // token with getCLUidToken instead of getUsernameToken.
    business2.getCLUidToken(phoneCode, uid, new OpenLoginTokenListener(this, loginCallback, password, phoneCode, uid));

    }

    public void loginWithSmsCode(final String phoneCode, final String username,
                                 final String code, final ILoginCallback loginCallback) {

        Result usernameResult = checkUsername(username);
        if(!usernameResult.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(usernameResult.getErrorCode(), usernameResult.getError());
            }
            return;
        }

        // The SMS code goes through the password check, so an empty code is reported as
        // WHAT_PASSWORD_ERROR with "password error".
        Result passwordResulrt = checkPassword(code);
        if(!passwordResulrt.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(passwordResulrt.getErrorCode(), passwordResulrt.getError());
            }
            return;
        }

        // Unlike the email and mobile logins, this request passes true as the third argument.
        business2.getUsernameToken(phoneCode, username, true, "", new AltLoginTokenListener(this, loginCallback, code, phoneCode, username));

    }

    public void loginAndRemember(final String phoneCode, final String accountName,
                                 final String password, final boolean isRemember, final ILoginCallback loginCallback) {

        Result usernameResult = checkUsername(accountName);
        if(!usernameResult.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(usernameResult.getErrorCode(), usernameResult.getError());
            }
            return;
        }

        Result passwordResulrt = checkPassword(password);
        if(!passwordResulrt.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(passwordResulrt.getErrorCode(), passwordResulrt.getError());
            }
            return;
        }

        // isRemember is not used here. It only reaches LoginTokenFlagListener.
        business2.getUsernameToken(phoneCode, accountName, true, "", new LoginTokenFlagListener(this, loginCallback, password, phoneCode, accountName, isRemember));

    }

    public void loginByUid(final String phoneCode, final String uid, final String password,
                           final boolean isRemember, final IUidLoginCallback loginCallback) {
        Result usernameResult = checkUsername(uid);
        if(!usernameResult.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(usernameResult.getErrorCode(), usernameResult.getError());
            }
            return;
        }

        Result passwordResulrt = checkPassword(password);
        if(!passwordResulrt.isSuccess()) {
            if(loginCallback != null) {
                loginCallback.onError(passwordResulrt.getErrorCode(), passwordResulrt.getError());
            }
            return;
        }


        // Reports through IUidLoginCallback rather than ILoginCallback. isRemember is forwarded to
        // the listener.
        business2.getUsernameToken(phoneCode, uid, true, "", new UidLoginTokenListener(this, loginCallback, password, phoneCode, uid, isRemember));
    }

    public void validateAccount(final String countryCode, final String username,
                                final IValidateCallback validateCallback) {
        Result usernameResult = checkUsername(username);
        if(!usernameResult.isSuccess()) {
            if(validateCallback != null) {
                validateCallback.onError(usernameResult.getErrorCode(), usernameResult.getError());
            }
            return;
        }


        // Only the username is checked. The application name read from the context is sent along
        // with the email-code request.
        String name = TuyaUtil.getApplicationName(mContext);
        business2.sendEmailCode(countryCode, username, name, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
                if (validateCallback != null) {
                    // A reply that arrives on the success path but carries false is still reported
                    // as an error, using the response's own code and message.
                    if (result) {
                        validateCallback.onSuccess();
                    } else {
                        validateCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                if (validateCallback != null) {
                    validateCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }
        });

    }

    public void register(final String countryCode, final String account, final String password,
                         final IRegisterCallback registerCallback) {
        // No local empty-field check runs before the token request, unlike the login methods.
        // Empty input goes to the server.
        business2.getUsernameToken(countryCode, account, false, "", new RegisterTokenSimpleListener(this, registerCallback, password, countryCode, account));

    }

    public void registerWithCode(final String countryCode, final String account, final String password,
                                 final String code, final IRegisterCallback registerCallback) {
        business2.getUsernameToken(countryCode, account, false, "", new EmailAuthRegisterTokenListener(this, registerCallback, password, countryCode, account, code));

    }

    public void registerWithPassword(String countryCode, String email, String password,
                                     String uid, final IRegisterCallback registerCallback) {
        // Registers directly, without a token step. The uid argument is passed straight through to
        // registerWithMobile.
        business2.registerWithMobile(countryCode, email, password, uid, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse error, User result, String api) {
                if (registerCallback != null) {
                    registerCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, User userBean, String api) {
                // The new user goes through LoginModel.onLoginSuccess before the callback, the
                // same sequence a successful login follows.
                LoginModel.onLoginSuccess(userBean);
                if (registerCallback != null) {
                    registerCallback.onSuccess(userBean);
                }
            }
        });

    }

    public void registerWithExtras(final String account, final String token,
                                   final String countryCode, final String password,
                                   String code, final IRegisterCallback registerCallback) {
        // This is the only token request here whose fourth argument is the caller's token rather
        // than "". The token is also given to the listener.
        business2.getUsernameToken(countryCode, account, false, token, new CodeRegisterTokenListener(this, registerCallback, password, code, countryCode, account, token));

    }

    public void resetPassword(String countryCode, String username, String mutual, String password,
                              final IResetPasswordCallback resetCallback) {
        // The password is sent only as MD5Util.md5AsBase64 of the plain text, never in plain form.
        String md5Pwd = MD5Util.md5AsBase64(password);
        business2.resetEmailPassword(countryCode, username, mutual, md5Pwd, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                if(resetCallback != null) {
                    resetCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
                if(resetCallback != null) {
                    // A false result on the success path becomes onError with the response's code
                    // and message.
                    if(result) {
                        resetCallback.onSuccess();
                    } else {
                        resetCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }
        });

    }

    public void resetPasswordByCode(final String phoneCode, final String username,
                                    final String code, final String password,
                                    final IResetPasswordCallback resetCallback) {
        // Hashed the same way as in resetPassword before the mobile reset request.
        String md5Pwd = MD5Util.md5AsBase64(password);

        business2.resetMobilePassword(phoneCode, username, code, md5Pwd, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                if(resetCallback != null) {
                    resetCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
                if(resetCallback != null) {
                    if(result) {
                        resetCallback.onSuccess();
                    } else {
                        resetCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }
        });

    }

    public void registerByCode(final String countryCode, final String mobile,
                               final String password, final IRegisterCallback registerCallback) {
        // Like register, except that the token request passes true as its third argument.
        business2.getUsernameToken(countryCode, mobile, true, "", new RegisterTokenListener(this, registerCallback, password, countryCode, mobile));

    }



    public void checkAccount(final String password, final ICheckAccountCallback registerCallback) {
        // Needs a cached user, whose phone code and uid form the token request. With no user the
        // method returns at once and registerCallback is never called.
        final User user = UserCache.getInstance().getUser();
        if(user == null) {
            return;
        }

        business2.getUsernameToken(user.getPhoneCode(), user.getUid(), true, "", new CheckAccountTokenListener(this, registerCallback, password));

    }

    public void upgradeDataVersion(final IResultCallback resultCallback) {
        business2.upgradeUserData(new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                if(resultCallback != null) {
                    resultCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
                // The cached user is marked with data version 1 and saved before the callback
                // runs, so the callback already sees the updated cache. The Boolean result itself
                // is not inspected.
                User user = UserCache.getInstance().getUser();
                if(user != null) {
                    user.setDataVersion(1);
                    UserCache.getInstance().saveUser(user);
                }
                if(resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });

    }

    public void logout2(final IResultCallback resultCallback) {
        business2.applyLogout(new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                if(resultCallback != null) {
                    resultCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
                // 退出账号后，清除当前用户信息
                UserCache.getInstance().removeUser();
                // 退出账号后，执行一次TuyaDevice插件的onDestroy
                ITuyaDevicePlugin tuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
                // PluginManager.service can yield null, which is checked here. In that case the
                // device plugin step is skipped, but the user was still removed and the callback
                // still fires. On failure the cache is left untouched.
                if (null != tuyaDevicePlugin) {
                    tuyaDevicePlugin.onDestroy();
                }
                if(resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }


        });
    }

    public void sendVerifyCode(String countryCode, String account, String type, final int trustType, final IResultCallback iResultCallback) {
        // UserApi takes account, type and countryCode in a different order than this method's
        // parameters. The returned String is discarded.
        business2.getUsernameCode(account, type, countryCode, trustType, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse error, String result, String api) {
                if(iResultCallback != null) {
                    iResultCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, String result, String api) {
                if(iResultCallback != null) {
                    iResultCallback.onSuccess();
                }
            }
        });
    }

    public void checkVerifyCode(String countryCode, String account, String type, String code, final int trustType, final IResultCallback iResultCallback) {
        // Same argument reordering as sendVerifyCode, with code placed before trustType. A false
        // result is reported as an error.
        business2.checkHouseCode(account, type, countryCode, code, trustType, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                if(iResultCallback != null) {
                    iResultCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
                if(iResultCallback != null) {
                    if(result) {
                        iResultCallback.onSuccess();
                    } else {
                        iResultCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }
            }
        });
    }

    public void getQrCodeToken(String type, final IGetQRCodeTokenCallback qrTokenCallback) {
        business2.createQrToken(type, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse error, String result, String api) {
                // qrTokenCallback is called without a null check, so callers must pass one.
                qrTokenCallback.onError(error.getErrorCode(), error.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, String result, String api) {
                qrTokenCallback.onSuccess(result);
            }
        });
    }

    public void loginByToken(String qrcodeStr, String token, final ILoginCallback loginCallback) {
        business2.getQrUser(qrcodeStr, token, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse error, User result, String api) {
                loginCallback.onError(error.getErrorCode(), error.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, User result, String api) {
                // The user counts as logged in only when it carries a non-empty session id. It is
                // then saved straight to UserCache, without LoginModel.onLoginSuccess. Otherwise
                // nothing is cached and the caller receives onSuccess(null), so null must be
                // handled as "no login".
                if(result != null && !TextUtils.isEmpty(result.getSid())) {
                    UserCache.getInstance().saveUser(result);
                    loginCallback.onSuccess(result);
                } else {
                    loginCallback.onSuccess(null);
                }
            }
        });
    }

    public void bindAccount(String token, long ttl, String qrcodeST, final IBooleanCallback bindCallback) {
        // bindCallback has no null check. The String the server returns is discarded, and success
        // carries no value.
        business2.getQrLoginInfo(token, ttl, qrcodeST, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse error, String result, String api) {
                bindCallback.onError(error.getErrorCode(), error.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, String result, String api) {
                bindCallback.onSuccess();
            }
        });
    }

    public void getQrDeviceInfo(String qrcode, String token, final IGetQRDeviceInfoCallBack deviceInfoCallback) {
        business2.getQrCodeInfo(qrcode, token, new Business.ResultListener<QRDeviceInfoBean>() {
            @Override
            public void onFailure(BusinessResponse error, QRDeviceInfoBean result, String api) {
                deviceInfoCallback.onError(error.getErrorCode(), error.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, QRDeviceInfoBean result, String api) {
                // The device info bean is passed through unchanged.
                deviceInfoCallback.onSuccess(result);
            }
        });
    }

    public void loginByThirdParty(String countryCode, Map<String, Object> configMap, String loginType, final ILoginCallback loginCallback) {
        // The caller's configMap forms the token request. loginType is not sent here and only
        // reaches MapLoginTokenListener.
        business2.createLoginToken(countryCode, configMap, new MapLoginTokenListener(this, loginCallback, loginType, countryCode, configMap));
    }


    public void registerByThirdParty(String countryCode, Map<String, Object> thirdRegisterInfo, String newMobile, final IRegisterCallback registerCallback){
        // newMobile is sent only as its MD5 Base64 digest, in the loginKey position. The preceding
        // argument is always "".
        String loginKey = MD5Util.md5AsBase64(newMobile);

        business2.registerUser(countryCode, thirdRegisterInfo, "", loginKey, new Business.ResultListener<User>() {
            @Override
            public void onFailure(BusinessResponse error, User result, String api) {
                if(registerCallback != null) {
                    registerCallback.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, User userBean, String api) {
                LoginModel.onLoginSuccess(userBean);
                if(registerCallback != null) {
                    registerCallback.onSuccess(userBean);
                }
            }
        });
    }

    public void bindThirdParty(String countryCode, Map<String, Object> bindThirdPartyInfo, final IResultCallback iResultCallback) {
        business2.getVerifyCode(countryCode, bindThirdPartyInfo, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse error, Boolean result, String api) {
                iResultCallback.onError(error.getErrorCode(), error.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String api) {
               // The Boolean result is ignored. Any reply that reaches onSuccess counts as
               // success, and iResultCallback must be non-null.
               iResultCallback.onSuccess();
            }
        });
    }

    /**
     * admin登录请求
     */

    public void requestAdminLogin(final String phoneCode, final String password, final Map<String, Object> info, final IResultCallback loginCallback) {
       // The token request carries only two entries: loginName taken from info's "adminName" and
       // countryCode set to phoneCode. For example, info {adminName=ops} with phoneCode "86" gives
       // {loginName=ops, countryCode=86}. The full info map still goes to the listener. info must
       // be non-null.
       HashMap queryParams = new HashMap();
        queryParams.put("loginName", info.get("adminName"));
        queryParams.put("countryCode", phoneCode);

        business2.createLoginToken(phoneCode, queryParams, new PasswordTokenListener(this, loginCallback, password, phoneCode, info));

    }

    /**
     * 获取加密key
     */
    public void fetchKey(String password, final Business.ResultListener<String> listener) {
        // The server sees only the MD5 Base64 digest of the password.
        String passwd = MD5Util.md5AsBase64(password);
        business2.checkPwd(passwd, new Business.ResultListener<KeyBean>() {
            @Override
            public void onFailure(BusinessResponse error, KeyBean result, String api) {
                // A failure carries "" instead of a key, so listeners cannot tell a missing key
                // from an empty one by the value alone.
                listener.onFailure(error, "", api);
            }

            @Override
            public void onSuccess(BusinessResponse response, KeyBean result, String api) {
                // The KeyBean is reduced to its key string before the caller's listener sees it.
                listener.onSuccess(response, result.getKey(), api);
            }
        });
    }

    public void checkUserStatus(String sessionId, final Business.ResultListener<Boolean> listener) {

       // Sends the given session id in a withdrawAccount request. A failure reaches the listener
       // unchanged.
       business2.withdrawAccount(sessionId, new Business.ResultListener<Boolean>() {
           @Override
           public void onFailure(BusinessResponse error, Boolean result, String api) {
               listener.onFailure(error, result, api);
           }

           @Override
           public void onSuccess(BusinessResponse response, Boolean result, String api) {
               // the account is gone: its session ends here as at logout
               endSession();
               // The listener runs only after endSession has returned, so it observes the ended
               // session.
               listener.onSuccess(response, result, api);
           }
       });
    }

}
