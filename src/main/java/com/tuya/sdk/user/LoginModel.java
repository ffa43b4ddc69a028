/*
 * Handles the local side of login and logout for the user module. onLoginSuccess fills the user's
 * mobile and email from its extras, saves the user in UserCache, and then starts the device
 * plugin's server and hardware services on the shared executor. logout sends the cached uid and
 * sid through the business field. When the server answers, endSession clears the cached user and
 * tears down the lighting, device and permission plugins before the callback hears the outcome.
 */
package com.tuya.sdk.user;

import android.content.Context;
import android.os.SystemClock;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.bean.ResultBean;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ILightingPermissionsPlugin;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;

public abstract class LoginModel extends BaseModel implements LogoutApi {

    /**
     * Sends the logout request. It is public and the constructor does not set it, so it must be
     * assigned before logout is called.
     */
    public UserApi business;

    public LoginModel(Context context, SafeHandler handler) {
        super(context, handler);
    }

    // Copies mobile/email from the extras, stores the user and starts the device services in the background.
    public static void onLoginSuccess(User user) {
        try {
            if (user != null) {
                if (user.getExtras() != null) {
                    if (user.getExtras().containsKey("mobile")) {
                        // The cast throws if the extra is not a String. The catch below only
                        // prints the error, so the user is still saved and the services still
                        // start.
                        user.setMobile((String) user.getExtras().get("mobile"));
                    }
                    if (user.getExtras().containsKey("email")) {
                        user.setEmail((String) user.getExtras().get("email"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TimeStampManager.instance().onCreated();
        UserCache.getInstance().saveUser(user);
        // This runs after saveUser, so the services start with the new user already in the cache.
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                L.d("LoginModel", "login success start");
                ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
                // The device plugin may not be registered; in that case no service is started.
                if (iTuyaDevicePlugin != null) {
                    iTuyaDevicePlugin.getSyteNoDeviceInstance().startServerService();
                    iTuyaDevicePlugin.getSyteNoDeviceInstance().startHardwareService();
                }
                // Logs the elapsed milliseconds. For example, a start of 1000 and an end of 1250
                // logs 250.
                L.d("LoginModel", "login success end: " + (SystemClock.elapsedRealtime() - start));
            }
        });
    }

    /**
     * Ends the local session: the cached user goes and the plugins that hold the user's data are
     * torn down (after a logout or a withdrawal).
     */
    static void endSession() {
        UserCache.getInstance().removeUser();
        ILightingPlugin mLightingPlugin = PluginManager.service(ILightingPlugin.class);
        // Each plugin lookup can return null when that module is absent; absent plugins are
        // skipped and the rest are still torn down.
        if (mLightingPlugin != null) {
            mLightingPlugin.onDestroy();
        }
        ITuyaDevicePlugin mDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (mDevicePlugin != null) {
            mDevicePlugin.onDestroy();
        }
        ILightingPermissionsPlugin permissionsPlugin = PluginManager.service(ILightingPermissionsPlugin.class);
        if (permissionsPlugin != null) {
            permissionsPlugin.getUserPermissions().onDestroy();
        }
    }

    @Override
    public void logout(final ILogoutCallback callback) {
        final User user = UserCache.getInstance().getUser();
        // Without a cached user there is no uid or sid to send, so the method returns and the
        // callback is never invoked.
        if (user == null) return;
        String uid = user.getUid();
        String sid = user.getSid();
        business.logoutUser(uid, sid, new Business.ResultListener<ResultBean>() {
            @Override
            public void onSuccess(BusinessResponse business, ResultBean result, String apiName) {
                handleSuccess(business, result, apiName);
            }

            private void handleSuccess(BusinessResponse bizResponse, ResultBean result, String apiName) {
                // Any response that reaches onSuccess ends the local session, even when
                // result.isSuccess() is false. The callback then gets either onSuccess or the
                // server's error code and message.
                endSession();
                if (callback != null) {
                    if (result.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, ResultBean result, String apiName) {
                handleFailure(bizResponse, result, apiName);
            }

            private void handleFailure(BusinessResponse bizResponse, ResultBean result, String apiName) {
                // A failed request leaves the cached user and plugins in place and only reports
                // the error.
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });

    }
}
