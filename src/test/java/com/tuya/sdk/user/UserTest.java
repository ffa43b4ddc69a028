package com.tuya.sdk.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.CommonConfigBean;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ITuyaLightingUserPlugin;
import com.tuya.smart.interior.bean.UserExBean;
import com.tuya.smart.stubs.cloud.UserCloudApis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * U1 and U2: the user that TuyaUserPlugin hands out, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * A fresh cloud and SDK for each test. tearDown stops the server.
     */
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
        // Accounts are keyed by country code and account name. The result is null when no such
        // account exists.
        return env.cloud.getStore().find(UserCloudApis.ACCOUNTS, "86/" + email);
    }

    /**
     * The code that the cloud sent to the account by text or mail.
     */
    private String code(String account) {
        // find gives null for a missing key, so this throws a NullPointerException if no code was
        // sent. The code is read at call time, so it is always the one stored last.
        return env.cloud.getStore().find(UserCloudApis.CODES, "86/" + account).getString("code");
    }

    private void sendCode(String phone) {
        UserCloud.Outcome<Void> texted = new UserCloud.Outcome<>();
        // Phone codes go through the account model. Email codes go through validateAccount.
        env.user.accountModel.getValidateCode("86", phone, texted);
        assertTrue(texted.await().success);
    }

    private void mailCode(String email) {
        UserCloud.Outcome<Void> mailed = new UserCloud.Outcome<>();
        env.user.validateAccount("86", email, mailed);
        assertTrue(mailed.await().success);
    }

    // U1: the password reaches the cloud as its MD5, RSA-encrypted with the token's key
    @Test
    public void u1LoginWithEmailAndPasswordThenLogout() {
        env.register("ann@example.com", "s3cret");
        // The store keeps the MD5 of the password in Base64, never the plain password.
        assertEquals(MD5Util.md5AsBase64("s3cret"), account("ann@example.com").getString("passwd"));
        env.logout();
        assertFalse(env.user.isLogin());

        UserCloud.Outcome<User> login = new UserCloud.Outcome<>();
        env.user.loginByEmail("86", "ann@example.com", "s3cret", login);
        assertTrue(login.await().success);
        assertTrue(env.user.isLogin());
        // The user handed to the callback and the cached user carry the same session id.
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
        // The cloud's error code reaches the callback unchanged.
        assertEquals(UserCloudApis.USER_PASSWD_WRONG, login.errorCode);
        assertFalse(env.user.isLogin());
    }

    // U1: a uid without an account is registered at login; an email registers with the code
    // mailed to it (one never sent is refused); a code sent to a user name is checked
    @Test
    public void u1UidLoginRegisterWithCodeAndCodeCheck() {
        UserCloud.Outcome<User> uid = new UserCloud.Outcome<>();
        // "gus" is a user name with no account yet. Logging in creates the account, whose uid the
        // cached user then carries.
        env.user.loginAndRemember("86", "gus", "pw", true, uid);
        assertTrue(uid.await().success);
        assertEquals(account("gus").getString("uid"), env.user.getUser().getUid());
        env.logout();

        UserCloud.Outcome<User> unsent = new UserCloud.Outcome<>();
        // No code has been mailed yet, so this is refused with CODE_WRONG.
        env.user.registerWithCode("86", "fay@example.com", "pw", "123456", unsent);
        assertEquals(UserCloudApis.CODE_WRONG, unsent.await().errorCode);
        mailCode("fay@example.com");
        UserCloud.Outcome<User> registered = new UserCloud.Outcome<>();
        env.user.registerWithCode("86", "fay@example.com", "pw", code("fay@example.com"), registered);
        assertTrue(registered.await().success);

        UserCloud.Outcome<Void> sent = new UserCloud.Outcome<>();
        env.user.sendVerifyCode("86", "fay@example.com", "", 1, sent);
        assertTrue(sent.await().success);
        UserCloud.Outcome<Void> wrong = new UserCloud.Outcome<>();
        env.user.checkCodeWithUserName("000000", "", "fay@example.com", "86", 1, wrong);
        assertEquals(UserCloudApis.CODE_WRONG, wrong.await().errorCode);
        UserCloud.Outcome<Void> right = new UserCloud.Outcome<>();
        env.user.checkCodeWithUserName(code("fay@example.com"), "", "fay@example.com", "86", 1, right);
        assertTrue(right.await().success);
    }

    // U1: a phone account logs in with the code texted to it on each code login (user name and
    // token, the code login, the SMS-code login), an email account with the mailed code; a wrong
    // code gets the cloud's error
    @Test
    public void u1CodeLogins() {
        String phone = "13800000000";
        sendCode(phone);
        UserCloud.Outcome<User> registered = new UserCloud.Outcome<>();
        env.user.registerWithPassword("86", phone, "pw", code(phone), registered);
        assertTrue(registered.await().success);
        env.logout();

        // A code is sent before the wrong attempt, so the refusal is for the wrong code and not
        // for a missing one.
        sendCode(phone);
        UserCloud.Outcome<User> wrong = new UserCloud.Outcome<>();
        env.user.loginWithSmsCode("86", phone, "000000", wrong);
        assertEquals(UserCloudApis.CODE_WRONG, wrong.await().errorCode);
        assertFalse(env.user.isLogin());

        // The three entry points take their arguments in different orders. loginWithPhone takes
        // the code first.
        List<BiConsumer<String, ILoginCallback>> logins = Arrays.asList(
                (code, callback) -> env.user.loginWithSmsCode("86", phone, code, callback),
                (code, callback) -> env.user.loginWithPhone(code, "86", phone, callback),
                (code, callback) -> env.user.accountModel.loginBySmsCode("86", phone, code, callback));
        for (BiConsumer<String, ILoginCallback> login : logins) {
            // Each login uses a newly sent code, so none depends on a code that an earlier login
            // already used.
            sendCode(phone);
            UserCloud.Outcome<User> in = new UserCloud.Outcome<>();
            login.accept(code(phone), in);
            assertTrue(in.await().success);
            // Every code login lands in the account registered with this phone.
            assertEquals(registered.result.getUid(), env.user.getUser().getUid());
            env.logout();
        }

        env.register("hal@example.com", "pw");
        env.logout();
        mailCode("hal@example.com");
        UserCloud.Outcome<User> mailed = new UserCloud.Outcome<>();
        env.user.accountModel.loginByEmailCode("86", "hal@example.com", code("hal@example.com"), mailed);
        assertTrue(mailed.await().success);
        assertTrue(env.user.isLogin());
    }

    // U2: nickname and time zone, in the cloud and in the cached user; the avatar is put to the
    // signed address and becomes the head picture; user info and the app's common config
    @Test
    public void u2ProfileAvatarAndConfig() throws Exception {
        User user = env.register("cat@example.com", "pw");

        UserCloud.Outcome<Void> nick = new UserCloud.Outcome<>();
        env.user.updateNickName("Cat", nick);
        assertTrue(nick.await().success);
        assertEquals("Cat", env.user.getUser().getNickName());
        assertEquals("Cat", account("cat@example.com").getString("nickname"));

        UserCloud.Outcome<Void> zone = new UserCloud.Outcome<>();
        env.user.updateTimeZone("Europe/Berlin", zone);
        assertTrue(zone.await().success);
        assertEquals("Europe/Berlin", account("cat@example.com").getString("timezoneId"));

        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        UserCloud.Outcome<Void> uploaded = new UserCloud.Outcome<>();
        env.user.userInfoModel.uploadAvatar("cat.png", file, uploaded);
        assertTrue(uploaded.await().success);
        // The file is stored under /storage/avatar/<uid>/ with the name passed in, not the temp
        // file's own name.
        assertArrayEquals(new byte[]{1, 2, 3}, env.cloud.getStore()
                .find(UserCloudApis.FILES, "/storage/avatar/" + user.getUid() + "/cat.png").getBytes("content"));

        UserCloud.Outcome<UserExBean> ex = new UserCloud.Outcome<>();
        env.user.userModel.getUserEx(ex);
        assertEquals("Cat", ex.await().result.getNickname());
        // The head picture is the name given to the upload.
        assertEquals("cat.png", ex.result.getHeadPic());

        // The common config must be in the store; an empty object is enough for the call to
        // succeed.
        env.cloud.getStore().put(UserCloudApis.CONFIG, "common", new JSONObject());
        UserCloud.Outcome<CommonConfigBean> config = new UserCloud.Outcome<>();
        env.user.userModel.getCommonConfig(config);
        assertTrue(config.await().success);
    }

    // U2: an avatar file that is not there gives an error, and the calls after it each get their
    // own answer (the temperature unit, then the user info with that unit)
    @Test
    public void u2MissingAvatarThenCallsGetTheirOwnAnswers() {
        env.register("eve@example.com", "pw");
        UserCloud.Outcome<Void> uploaded = new UserCloud.Outcome<>();
        // A relative path to a file that does not exist.
        env.user.userInfoModel.uploadAvatar("eve.png", new File("no-such-avatar.png"), uploaded);
        assertFalse(uploaded.await().success);

        UserCloud.Outcome<Void> unit = new UserCloud.Outcome<>();
        // The unit is set and then read back through a refresh. The user's unit is 2 only if each
        // call got its own answer after the failed upload.
        env.user.accountModel.setTempUnit(2, unit);
        assertTrue(unit.errorCode, unit.await().success);
        UserCloud.Outcome<Void> info = new UserCloud.Outcome<>();
        env.user.accountModel.refreshUserInfo(info);
        assertTrue(info.errorCode, info.await().success);
        assertEquals(2, env.user.getUser().getTempUnit());
    }

    // U1: withdrawal without the password check is refused; after it the account goes and the
    // local session ends (the lighting user hands in the country code, as the user instance takes)
    @Test
    public void u1WithdrawAfterThePasswordCheck() {
        env.register("dee@example.com", "pw");
        UserCloud.Outcome<Boolean> refused = new UserCloud.Outcome<>();
        // Without the password check first, withdrawal is refused with TOKEN_INVALID and the
        // session stays.
        env.user.withdrawAccount("86", refused);
        assertEquals(UserCloudApis.TOKEN_INVALID, refused.await().errorCode);
        assertTrue(env.user.isLogin());

        UserCloud.Outcome<String> key = new UserCloud.Outcome<>();
        // The check uses the account's real password. The withdrawal that follows goes through the
        // lighting plugin's user, with the country code.
        env.user.getKeyFromPassword("pw", key);
        assertTrue(key.await().success);
        UserCloud.Outcome<Boolean> withdrawn = new UserCloud.Outcome<>();
        PluginManager.service(ITuyaLightingUserPlugin.class).getUserInstance().withdrawAccount("86", withdrawn);
        assertTrue(withdrawn.await().success);
        assertNull(account("dee@example.com"));
        assertFalse(env.user.isLogin());
    }
}
