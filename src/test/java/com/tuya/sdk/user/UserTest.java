package com.tuya.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.stubs.cloud.UserCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * U1 and U2: the user that TuyaUserPlugin hands out, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private UserCloud env;

    @Before
    public void setUp() throws Exception {
        env = new UserCloud();
    }

    @After
    public void tearDown() {
        env.cloud.stop();
    }

    private JSONObject account(String email) {
        return env.cloud.getStore().find(UserCloudApis.ACCOUNTS, "86/" + email);
    }

    // U1: the password reaches the cloud as its MD5, RSA-encrypted with the token's key
    @Test
    public void u1LoginWithEmailAndPasswordThenLogout() {
        env.register("ann@example.com", "s3cret");
        assertEquals(MD5Util.md5AsBase64("s3cret"), account("ann@example.com").getString("passwd"));
        env.logout();
        assertFalse(env.user.isLogin());

        UserCloud.Outcome<User> login = new UserCloud.Outcome<>();
        env.user.loginByEmail("86", "ann@example.com", "s3cret", login);
        assertTrue(login.await().success);
        assertTrue(env.user.isLogin());
        assertEquals(login.result.getSid(), env.user.getUser().getSid());

        env.logout();
        assertFalse(env.user.isLogin());
    }

    // U1: a wrong password gives the cloud's error to the callback and logs nobody in
    @Test
    public void u1WrongPasswordGivesTheError() {
        env.register("bob@example.com", "right");
        env.logout();

        UserCloud.Outcome<User> login = new UserCloud.Outcome<>();
        env.user.loginByEmail("86", "bob@example.com", "wrong", login);
        assertFalse(login.await().success);
        assertEquals(UserCloudApis.USER_PASSWD_WRONG, login.errorCode);
        assertFalse(env.user.isLogin());
    }

    // U2: nickname and time zone, in the cloud and in the cached user
    @Test
    public void u2NicknameAndTimeZoneUpdated() {
        env.register("cat@example.com", "pw");

        UserCloud.Outcome<Void> nick = new UserCloud.Outcome<>();
        env.user.updateNickName("Cat", nick);
        assertTrue(nick.await().success);
        assertEquals("Cat", env.user.getUser().getNickName());
        assertEquals("Cat", account("cat@example.com").getString("nickname"));

        UserCloud.Outcome<Void> zone = new UserCloud.Outcome<>();
        env.user.updateTimeZone("Europe/Berlin", zone);
        assertTrue(zone.await().success);
        assertEquals("Europe/Berlin", account("cat@example.com").getString("timezoneId"));
    }

    // U1: withdrawal takes the key that the password check hands out
    @Test
    public void u1WithdrawWithTheKeyFromThePassword() {
        env.register("dee@example.com", "pw");
        UserCloud.Outcome<String> key = new UserCloud.Outcome<>();
        env.user.getKeyFromPassword("pw", key);
        assertTrue(key.await().success);

        UserCloud.Outcome<Boolean> withdrawn = new UserCloud.Outcome<>();
        env.user.withdrawAccount(key.result, withdrawn);
        assertTrue(withdrawn.await().success);
        assertNull(account("dee@example.com"));
    }
}
