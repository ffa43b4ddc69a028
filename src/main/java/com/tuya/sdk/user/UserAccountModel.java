/*
 * Turns each account request into a UserApi call and routes the server's answer to the caller's
 * callback. Each method builds an anonymous Business.ResultListener whose onSuccess and onFailure
 * pass straight to private handleSuccess and handleFailure helpers. Every method that gets back a
 * User hands it to LoginModel.onLoginSuccess before the callback runs. Profile changes reach
 * UserCache only after the server has accepted them. All methods share the business field set in
 * the constructor and the UserCache singleton, and onDestroy cancels whatever requests are still
 * pending on that field.
 */
package com.tuya.sdk.user;

import android.content.Context;

import com.tuya.sdk.user.bean.UserInfoBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ICheckAccountCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.bean.UserExBean;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Wraps each UserApi call and routes its answer to the caller's callback. Every callback may be
 * null except in refreshUserInfo.
 */
public class UserAccountModel extends LoginModel implements AccountService {

    /**
     * The context and handler go unchanged to BaseModel; this class keeps no copy of either.
     */
    public UserAccountModel(Context context, SafeHandler mHandler) {
        super(context, mHandler);
        // The subclass must set business here, because logout in LoginModel uses it without a null
        // check.
        super.business = new UserApi();
    }

    @Override
    public void getValidateCode(String countryCode, String phone, final IValidateCallback callback) {
        // The country code and phone go to the server as given, with no format or empty check
        // here. Only the request's outcome comes back; the code itself is never returned to the
        // app.
        super.business.sendMobileCode(countryCode, phone, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse business, Boolean result, String apiName) {
                // Each onSuccess and onFailure in this class passes its arguments unchanged to a
                // private helper of the same listener, so all handling sits in the helpers.
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // result is unboxed, so a null Boolean from the response throws
                    // NullPointerException here.
                    if (result) {
                        callback.onSuccess();
                    } else {
                        // A reply that arrives as a success but carries false takes this branch,
                        // so the caller gets the response's error code and message instead of
                        // onSuccess.
                        callback.onError(business.getErrorCode(), business.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFailure(BusinessResponse business, Boolean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            // The Boolean result is ignored on this path, so a null result cannot throw here as it
            // can in handleSuccess.
            private void handleFailure(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void login(String countryCode, String phone, String pwd, final ILoginCallback callback) {
        // pwd goes to loginWithCode in the same position that loginBySmsCode uses for its code, so
        // both methods send the same request with different values.
        super.business.loginWithCode(countryCode, phone, pwd, new Business.ResultListener<User>() {
            @Override
            public void onSuccess(BusinessResponse business, User result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, User result, String apiName) {
                // The user is cached and services are started before the caller hears of success,
                // so the callback can already read UserCache.
                onLoginSuccess(result);
                if (callback != null) {
                    // The User passed on is the same instance given to onLoginSuccess, so its
                    // mobile and email have already been copied from its extras.
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse business, User result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, User result, String apiName) {
                if (callback != null) {
                    // On failure onLoginSuccess is skipped, so the cached user and the device
                    // services stay as they were before the call.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    public void updateNickName(final String nickName, final IReNickNameCallback callback) {
        // Only the nickname is set on the bean, so this request carries no other user field.
        UserInfoBean userInfoBean = new UserInfoBean();
        userInfoBean.setNickname(nickName);
        super.business.modifyUserInfo(userInfoBean, new Business.ResultListener<UserInfoBean>() {
            @Override
            public void onSuccess(BusinessResponse business, UserInfoBean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, UserInfoBean result, String apiName) {
                // The server already holds the new nickname. If no user is cached, only the local
                // update is skipped, and the callback is never called.
                User user = UserCache.getInstance().getUser();
                // A null cached user ends here with only a log line, even though the server has
                // accepted the change.
                if (user == null) {
                    L.e("reNickName", "user is empty!");
                    return;
                }
                // The cached user changes only after the server confirms, so a failed request
                // leaves the old nickname in the cache.
                user.setNickName(nickName);
                UserCache.getInstance().saveUser(user);
                // The cache is saved before this check, so a null callback still gets the local
                // update.
                if (null == callback) {
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(BusinessResponse business, UserInfoBean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, UserInfoBean result, String apiName) {
                if (callback != null) {
                    // A failed request leaves both the server's and the cached nickname unchanged
                    // from the app's view, and the caller gets the response's error.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void checkAccount(String countryCode, String phone, String code, final ICheckAccountCallback callback) {
        // The code is only checked here; no user is logged in or cached, and UserCache is not
        // touched on any path.
        super.business.checkMobileCode(countryCode, phone, code, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse business, Boolean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // A false result means the code did not match; the caller gets the response's
                    // error code and message.
                    if (result) {
                        // result is unboxed for this test as in getValidateCode, so a null Boolean
                        // throws rather than reaching either callback method.
                        callback.onSuccess();
                    } else {
                        callback.onError(business.getErrorCode(), business.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFailure(BusinessResponse business, Boolean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, Boolean result, String apiName) {
                // A transport or server failure is reported the same way as a false result, using
                // the response's error code and message.
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Cancels every pending request on business. Their listeners do not fire afterwards, so
     * callers may never receive a reply.
     */
    public void onDestroy() {
        // business is a public field, so it may have been set to null after construction; the
        // check keeps onDestroy from throwing in that case.
        if (null != business) {
            business.cancelAll();
        }
    }


    /**
     * Calls sendBindCode; success is reported whatever the Boolean result holds.
     */
    public void resetPassword(String countryCode, String phone, final IResultCallback callback) {
        // Only the country code and phone are sent, and no new password is passed in this call.
        super.business.sendBindCode(countryCode, phone, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse business, Boolean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // result is never read, so a null Boolean here cannot throw, unlike in
                    // getValidateCode.
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse business, Boolean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // The failure path matches every other method in this class: the callback, if
                    // given, receives the response's error code and message.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Calls bindPhoneOrEmail with key, value and code; the returned bean is ignored and only
     * success or failure reaches the caller.
     */
    public void updateUserInfo(String key, String value, String code, final IResultCallback callback) {
        // key, value and code go to bindPhoneOrEmail as given, with no check here of which keys
        // the server accepts.
        super.business.bindPhoneOrEmail(key, value, code, new Business.ResultListener<UserInfoBean>() {
            @Override
            public void onSuccess(BusinessResponse business, UserInfoBean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, UserInfoBean result, String apiName) {
                if (callback != null) {
                    // The cached user is not updated on success, so UserCache keeps the old mobile
                    // and email until refreshUserInfo copies them from the server.
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse business, UserInfoBean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, UserInfoBean result, String apiName) {
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Calls loginWithCode with the email and code and treats the returned User as a login.
     */
    public void loginByEmailCode(String countryCode, String email, String code, final ILoginCallback callback) {
        // The email goes in the position that loginBySmsCode uses for the phone, so both methods
        // share one request and differ only in the values they send.
        super.business.loginWithCode(countryCode, email, code, new Business.ResultListener<User>() {
            @Override
            public void onSuccess(BusinessResponse business, User result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, User result, String apiName) {
                // If the server returns a null User, onLoginSuccess still runs and saves it, and
                // the callback then receives null as a success.
                onLoginSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse business, User result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, User result, String apiName) {
                if (callback != null) {
                    // A failed email login leaves any previously cached user in place.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Calls loginWithCode with phone and code; a returned User is handled as a login.
     */
    public void loginBySmsCode(String countryCode, String phone, String code, final ILoginCallback callback) {
        // The arguments go to loginWithCode in the same order as in login, with code in the slot
        // that login fills with pwd.
        super.business.loginWithCode(countryCode, phone, code, new Business.ResultListener<User>() {
            @Override
            public void onSuccess(BusinessResponse business, User result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, User result, String apiName) {
                // The user is cached and the device services are queued before the caller hears of
                // success, as in the other login methods.
                onLoginSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse business, User result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, User result, String apiName) {
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Calls loginWithWechat; a returned User is handled as a login.
     */
    public void loginWithSession(String countryCode, String code, final ILoginCallback callback) {
        // countryCode and code are the only inputs; no phone or email is sent with this login.
        super.business.loginWithWechat(countryCode, code, new Business.ResultListener<User>() {
            @Override
            public void onSuccess(BusinessResponse business, User result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, User result, String apiName) {
                // The returned User goes through the same onLoginSuccess path as the code-based
                // logins, so any later UserCache reads see it.
                onLoginSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse business, User result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, User result, String apiName) {
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Calls loginWithFacebook with phone; a returned User is handled as a login.
     */
    public void loginByPhone(String countryCode, String phone, final ILoginCallback callback) {
        // The phone goes to loginWithFacebook as its second argument, and the reply is handled
        // like any other login.
        super.business.loginWithFacebook(countryCode, phone, new Business.ResultListener<User>() {
            @Override
            public void onSuccess(BusinessResponse business, User result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, User result, String apiName) {
                // onLoginSuccess runs before the callback, so device services are already queued
                // when the caller is told of the login.
                onLoginSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse business, User result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, User result, String apiName) {
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * account goes to the server as given; nothing in the cache changes on either path.
     */
    public void bindAccount(String countryCode, String account, final IResultCallback callback) {
        // This overload of sendEmailAuthCode takes no code and answers with a Boolean; success is
        // reported regardless of its value.
        super.business.sendEmailAuthCode(countryCode, account, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse business, Boolean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // The Boolean is never read, so a false or null result still reaches the
                    // caller as success.
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse business, Boolean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // Only on a failure does the caller get an error, taken from the response's
                    // code and message.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    public void setTempUnit(final int tempUnit, final IResultCallback callback) {
        // tempUnit is sent as given with no range check here, and the same value is written to the
        // cache once the server accepts it.
        super.business.updateTempUnit(tempUnit, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse business, Boolean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            // Like updateTimeZone, the cache is updated only if a user is cached, but the caller
            // hears success either way.
            private void handleSuccess(BusinessResponse business, Boolean result, String apiName) {
                User user = UserCache.getInstance().getUser();
                if (null != user) {
                    // The cached value changes only after the server confirms, so a failed request
                    // leaves the old unit in the cache.
                    user.setTempUnit(tempUnit);
                    UserCache.getInstance().saveUser(user);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse business, Boolean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // On failure nothing is written to the cache, so the cached and the server's
                    // units stay as they were.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void updateTimeZone(final String timeZoneId, final IResultCallback callback) {
        // timeZoneId is sent without any check here, and the same string is stored on the cached
        // user after success.
        super.business.updateTimezone(timeZoneId, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse business, Boolean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, Boolean result, String apiName) {
                User user = UserCache.getInstance().getUser();
                if (null != user) {
                    // The id stored is the one the caller passed, not a value read back from the
                    // server's reply.
                    user.setTimezoneId(timeZoneId);
                    UserCache.getInstance().saveUser(user);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse business, Boolean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, Boolean result, String apiName) {
                if (callback != null) {
                    // A failed update leaves the cached timezone unchanged.
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Both tokens and the scheme go to the server as given; a returned User is handled as a login.
     */
    public void loginByThirdParty(String appAndroidScheme, String thirdPartyAccessToken, String accessToken, String countryCode, final ILoginCallback callback) {
        // The four arguments go to loginWithThirdParty in the order they are received here.
        super.business.loginWithThirdParty(appAndroidScheme, thirdPartyAccessToken, accessToken, countryCode, new Business.ResultListener<User>() {
            @Override
            public void onSuccess(BusinessResponse business, User result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, User result, String apiName) {
                // The returned User is cached and device services are queued before the callback,
                // as in the other login methods.
                onLoginSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BusinessResponse business, User result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, User result, String apiName) {
                if (callback != null) {
                    callback.onError(business.getErrorCode(), business.getErrorMsg());
                }
            }
        });
    }

    /**
     * Unlike the other methods, callback is used without a null check, so passing null throws once
     * a reply arrives.
     */
    public void refreshUserInfo(final IResultCallback callback) {
        // getUserInfo takes no arguments, and the reply is merged into the user already in
        // UserCache.
        super.business.getUserInfo(new Business.ResultListener<UserExBean>() {
            @Override
            public void onSuccess(BusinessResponse business, UserExBean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse business, UserExBean result, String apiName) {
                User user = UserCache.getInstance().getUser();
                // If no user is cached, the fetched info is dropped and callback.onSuccess is
                // never called.
                if (user != null) {
                    // result is read without a null check, so a null UserExBean throws here before
                    // any field is copied.
                    user.setTimezoneId(result.getTimezoneId());
                    user.setMobile(result.getMobile());
                    user.setHeadPic(result.getHeadPic());
                    user.setNickName(result.getNickname());
                    user.setEmail(result.getEmail());
                    user.setRegFrom(result.getRegFrom());
                    user.setTempUnit(result.getTempUnit());
                    user.setDomain(result.getDomain());
                    user.setUsername(result.getUsername());
                    // Every listed field is overwritten with the server's values, including nulls,
                    // so local edits not yet on the server are lost.
                    user.setExtras(result.getExtras());
                    // The same cached instance is saved back after all fields are set, so readers
                    // of UserCache see the full refresh at once.
                    UserCache.getInstance().saveUser(user);
                    // Success is reported only after saveUser, so the callback can read the
                    // refreshed values from UserCache.
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse business, UserExBean result, String apiName) {
                handleFailure(business, result, apiName);
            }

            private void handleFailure(BusinessResponse business, UserExBean result, String apiName) {
                // result is ignored on this path and the cached user is not changed.
                callback.onError(business.getErrorCode(), business.getErrorMsg());
            }
        });
    }
}
