package com.tuya.smart.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ILightingPermissionsPlugin;
import com.tuya.smart.interior.api.ITuyaLightingUserPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingPermissions;
import com.tuya.smart.lighting.sdk.api.ILightingUser;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.stubs.cloud.LightingApis;
import com.tuya.smart.stubs.cloud.UserCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L5 and L6: the lighting user and its permissions. */
@RunWith(RobolectricTestRunner.class)
public class LightingUserPluginTest {
    private UserCloud env;
    private ILightingUser user;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own user cloud; its server is stopped in tearDown.
        env = new UserCloud();
        user = PluginManager.service(ITuyaLightingUserPlugin.class).getUserInstance();
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    // L6: logout and login with the account's name and password go through the lighting user.
    @Test
    public void l6LoginAndLogoutThroughTheLightingUser() {
        // The uid kept here is compared with the one the password login gives at the end.
        User registered = env.register("lux@example.com", "pw1");
        UserCloud.Outcome<Void> out = new UserCloud.Outcome<>();
        user.logout(out);
        assertTrue(out.await().success);
        assertFalse(user.isLogin());

        UserCloud.Outcome<User> wrong = new UserCloud.Outcome<>();
        // The same "86" prefixes the keys under which the cloud stores codes and permissions.
        user.loginWithUid("lux@example.com", "86", "pw2", wrong);
        // A wrong password gives USER_PASSWD_WRONG rather than a general failure.
        assertEquals(UserCloudApis.USER_PASSWD_WRONG, wrong.await().errorCode);
        UserCloud.Outcome<User> in = new UserCloud.Outcome<>();
        user.loginWithUid("lux@example.com", "86", "pw1", in);
        assertTrue(in.await().success);
        assertTrue(user.isLogin());
        assertEquals(registered.getUid(), user.getUser().getUid());
    }

    /**
     * Requests a code of type 1 and reads it back from the cloud's store under "86/" plus the
     * name, so no real delivery is needed.
     */
    private String codeSentTo(String name) {
        UserCloud.Outcome<Void> sent = new UserCloud.Outcome<>();
        user.sendVerifyCodeWithUserName(name, 1, "86", sent);
        assertTrue(sent.await().success);
        return env.cloud.getStore().find(UserCloudApis.CODES, "86/" + name).getString("code");
    }

    // L6: a lighting account registered by name with the code the cloud sent logs in by name, and
    // after a password reset with a new code (a wrong one is refused) logs in with the new password;
    // a code sent to the name passes the code check (a wrong one doesn't) and logs the account in.
    @Test
    public void l6RegisterLoginAndResetPasswordByName() {
        // A name of digits, used alike for registration, login, reset and code login.
        String name = "13900000021";
        UserCloud.Outcome<User> registered = new UserCloud.Outcome<>();
        user.registerWithUserName(name, "pw1", codeSentTo(name), "86", registered);
        assertTrue(registered.await().success);
        assertTrue(user.isLogin());
        // Ends the session that registration opened, so the password login below starts logged
        // out.
        env.logout();
        UserCloud.Outcome<User> in = new UserCloud.Outcome<>();
        user.loginWithUserName("86", name, "pw1", in);
        assertEquals(registered.result.getUid(), in.await().result.getUid());

        UserCloud.Outcome<Void> wrong = new UserCloud.Outcome<>();
        // Rests on the last code sent not being "000000".
        user.resetPassword(name, "000000", "pw2", "86", wrong);
        assertEquals(UserCloudApis.CODE_WRONG, wrong.await().errorCode);
        UserCloud.Outcome<Void> reset = new UserCloud.Outcome<>();
        // A new code is requested for the reset rather than reusing the registration's.
        user.resetPassword(name, codeSentTo(name), "pw2", "86", reset);
        assertTrue(reset.await().success);
        UserCloud.Outcome<User> old = new UserCloud.Outcome<>();
        // Once reset, the old password is refused with USER_PASSWD_WRONG.
        user.loginWithUserName("86", name, "pw1", old);
        assertEquals(UserCloudApis.USER_PASSWD_WRONG, old.await().errorCode);
        UserCloud.Outcome<User> again = new UserCloud.Outcome<>();
        user.loginWithUserName("86", name, "pw2", again);
        assertTrue(again.await().success);

        env.logout();
        String code = codeSentTo(name);
        UserCloud.Outcome<Void> wrongCheck = new UserCloud.Outcome<>();
        user.checkCodeWithUserName("000000", "86", name, wrongCheck);
        assertEquals(UserCloudApis.CODE_WRONG, wrongCheck.await().errorCode);
        UserCloud.Outcome<Void> checked = new UserCloud.Outcome<>();
        // The same code is used for the login below, so a passing check must not use it up.
        user.checkCodeWithUserName(code, "86", name, checked);
        assertTrue(checked.await().success);
        UserCloud.Outcome<User> byCode = new UserCloud.Outcome<>();
        user.loginWithVerifyCode(name, "86", code, byCode);
        assertEquals(registered.result.getUid(), byCode.await().result.getUid());
    }

    // L5: permissions fetched for the logged-in user answer a granted and a refused code, also
    // from the preferences once the memory is dropped; the main-account flag doesn't overwrite them.
    @Test
    public void l5FetchedPermissionsAnswerGrantedAndRefusedCodes() {
        env.register("perm@example.com", "pw");
        // Keyed like the codes, "86/" plus the account name; mainAccount is true and one resource,
        // area.add, is granted.
        env.cloud.getStore().put(LightingApis.PERMISSIONS, "86/perm@example.com",
                JSON.parseObject("{\"mainAccount\":true,\"resources\":[{\"resourceCode\":\"area.add\"}]}"));
        UserCloud.Outcome<UserPermissionData> fetched = new UserCloud.Outcome<>();
        user.fetchUserPermissions(fetched);
        assertTrue(fetched.await().success);

        ILightingPermissions permissions = PluginManager.service(ILightingPermissionsPlugin.class).getUserPermissions();
        assertTrue(permissions.isPermitted("area.add"));
        // A code not among the resources is refused, not reported as an error.
        assertFalse(permissions.isPermitted("area.delete"));
        assertTrue(permissions.hasUserAccount());
        // Drops the in-memory copy, so the next answer has to come from the preferences.
        permissions.onDestroy();
        assertTrue(permissions.isPermitted("area.add"));
    }
}
