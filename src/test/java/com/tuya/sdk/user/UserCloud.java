package com.tuya.sdk.user;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.CloudStore;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test help for the parts that run as a logged-in user: the start with the cloud stand-in, an
 * account registered and logged in, its home in the cloud loaded, and callbacks that remember
 * their outcome.
 */
public final class UserCloud {

    public final CloudServer cloud;
    public final UserCache user;

    /**
     * Each instance starts its own cloud server, and the caller stops it. The SDK is pointed at
     * that server before the user instance is fetched, and the user is cast to UserCache so tests
     * can reach its models.
     */
    public UserCloud() throws Exception {
        cloud = CloudServer.start();
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", cloud);
        user = (UserCache) PluginManager.service(ITuyaUserPlugin.class).getUserInstance();
    }

    /**
     * Registers an account with email and password, which logs it in.
     */
    public User register(String email, String password) {
        return newAccount(email, password);
    }

    /**
     * Registers an account with email and password through the user plugin of the SDK already
     * started, which logs it in (the homes of the cloud stand-in are its account's).
     */
    public static User newAccount(String email, String password) {
        Outcome<User> registered = new Outcome<>();
        ((UserCache) PluginManager.service(ITuyaUserPlugin.class).getUserInstance()).register("86", email, password, registered);
        // await fails the test after 10 s without an answer. The assertion also fails it if the
        // cloud refused the registration.
        assertTrue(registered.await().success);
        return registered.result;
    }

    /**
     * Registers an account (which logs it in), puts its home into the store with the given items
     * and loads the home through the SDK.
     */
    public UserCloud home(String email, long homeId, String items) {
        // The password is always "pw", so a later login(email, "pw") works. The home's owner is
        // the account just registered.
        putHome(cloud.getStore(), newAccount(email, "pw").getUid(), homeId, items);
        loadHome(homeId);
        return this;
    }

    /**
     * Puts the home of the account of the uid into the store, with the given items
     * ({"collection": {"id": item}}; all but products go into the home).
     */
    public static void putHome(CloudStore store, String uid, long homeId, String items) {
        // The home id serves as both homeId and gid. The name is always "Flat" and the account is
        // its admin.
        store.put(HomeDeviceApis.HOME, String.valueOf(homeId), JSON.parseObject("{\"homeId\":" + homeId + ",\"gid\":" + homeId
                + ",\"name\":\"Flat\",\"admin\":true,\"uid\":\"" + uid + "\"}"));
        JSONObject collections = JSON.parseObject(items);
        for (String collection : collections.keySet()) {
            JSONObject byId = collections.getJSONObject(collection);
            for (String id : byId.keySet()) {
                JSONObject item = byId.getJSONObject(id);
                // Products are stored as given. Every other item gets the home's id, written into
                // the parsed item before it is stored. With items "{}", only the home itself is
                // stored.
                if (!HomeDeviceApis.PRODUCT.equals(collection)) {
                    item.put("homeId", homeId);
                }
                store.put(collection, id, item);
            }
        }
    }

    /**
     * Calls an API of the cloud stand-in as a device does (no app, no session) and gives its result.
     */
    public JSONObject deviceCall(String api, String postData) throws IOException {
        // Only postData is URL-encoded. The api name goes into the query as it is, so it must not
        // hold characters that break a query string.
        URL url = new URL(cloud.getApiUrl() + "?a=" + api + "&postData=" + URLEncoder.encode(postData, "UTF-8"));
        try (InputStream in = url.openStream()) {
            JSONObject answer = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // An answer without "success": true fails the test and shows the whole answer. So the
            // result is only returned from a successful call.
            assertTrue(answer.toJSONString(), answer.getBooleanValue("success"));
            return answer.getJSONObject("result");
        }
    }

    /** Loads the home as an app does (its detail from the cloud) and waits for it. */
    public static void loadHome(long homeId) {
        Outcome<HomeBean> loaded = new Outcome<>();
        TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(loaded);
        assertTrue(loaded.errorCode, loaded.await().success);
    }

    public void login(String email, String password) {
        Outcome<User> login = new Outcome<>();
        user.loginByEmail("86", email, password, login);
        assertTrue(login.await().success);
    }

    public void logout() {
        Outcome<Void> loggedOut = new Outcome<>();
        user.logout(loggedOut);
        assertTrue(loggedOut.await().success);
    }

    /**
     * Runs the main looper until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        // The condition is checked first, so one that already holds returns at once without
        // running the looper. Otherwise the looper runs posted callbacks every 5 ms until a 10 s
        // deadline.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of leaving the loop to spin on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The outcome that one callback heard.
     */
    public static class Outcome<T> implements ILoginCallback, IRegisterCallback, ILogoutCallback, IReNickNameCallback,
            IResultCallback, IBooleanCallback, IValidateCallback, ITuyaDataCallback<T>, ITuyaResultCallback<T>,
            ITuyaHomeResultCallback, Business.ResultListener<T> {
        /**
         * A single object takes any of the SDK's callbacks, so each call can be awaited the same
         * way. After a failure, success stays false and result stays null. Meant for one callback
         * only: a second answer overwrites the first.
         */
        public boolean done;
        public boolean success;
        public T result;
        public String errorCode;

        @Override
        public void onSuccess(User user) {
            // Unchecked cast: with login and register callbacks, T must be User.
            done((T) user);
        }

        @Override
        public void onSuccess() {
            done(null);
        }

        @Override
        public void onSuccess(T result) {
            done(result);
        }

        @Override
        public void onSuccess(HomeBean home) {
            // With home callbacks, T must be HomeBean.
            done((T) home);
        }

        @Override
        public void onSuccess(BusinessResponse response, T result, String api) {
            done(result);
        }

        @Override
        public void onFailure(BusinessResponse response, T result, String api) {
            // Business failures go through onError, so errorCode holds the response's code. The
            // failure's result is dropped.
            onError(response.getErrorCode(), response.getErrorMsg());
        }

        private void done(T result) {
            this.result = result;
            success = true;
            done = true;
        }

        @Override
        public void onError(String code, String error) {
            errorCode = code;
            done = true;
        }

        /**
         * Returns itself so a call can read outcome.await().success in one expression.
         */
        public Outcome<T> await() {
            UserCloud.await(() -> done);
            return this;
        }
    }
}
