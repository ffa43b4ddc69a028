/*
 * Part of the cloud stand-in (see CloudServer): the accounts of 014_user (UserApi). Passwords
 * travel as in the SDK: the client asks for a token and an RSA public key, sends the MD5 (Base64)
 * of the password encrypted with it, and the cloud decrypts it with the token's private key and
 * compares it with what registration kept. Sessions are kept by sid. Codes sent by text or mail
 * are kept per account until a login, registration or reset uses them; files put to a signed
 * storage address are kept in "user.file" by their path.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class UserCloudApis implements CloudServer.Apis {
    public static final String ACCOUNTS = "user.account";
    static final String SESSIONS = "user.session";
    /** Verification codes sent, by account id. */
    public static final String CODES = "user.code";
    /** Files put to the addresses that the upload sign hands out, by path. */
    public static final String FILES = "user.file";
    /** The app's common configuration, item "common"; put there by whoever runs the stand-in. */
    public static final String CONFIG = "app.config";
    public static final String CODE_WRONG = "CODE_WRONG";
    public static final String USER_NOT_EXISTS = "USER_NOT_EXISTS";
    public static final String USER_EXISTS = "USER_EXISTS";
    public static final String USER_PASSWD_WRONG = "USER_PASSWD_WRONG";
    public static final String TOKEN_INVALID = "TOKEN_INVALID";
    public static final String USER_SESSION_INVALID = "USER_SESSION_INVALID";

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Private keys of the tokens handed out; a token serves one call. */
    private static final Map<String, PrivateKey> TOKENS = new ConcurrentHashMap<>();

    @Override
    public void register() {
        CloudServer.register("tuya.m.user.username.token.get", request -> token());
        // version 2.0 carries the code sent by mail as authCode
        CloudServer.register("tuya.m.user.email.register", request -> {
            if ("2.0".equals(request.version)) {
                useCode(request, "email", "authCode");
            }
            return register(request, "email");
        });
        CloudServer.register("tuya.m.user.uid.register", request -> register(request, "uid"));
        // the mobile registration sends the password's MD5 itself, with the code sent by text
        CloudServer.register("tuya.m.user.mobile.register", request -> {
            useCode(request, "mobile", "code");
            return register(request, "mobile");
        });
        CloudServer.register("tuya.m.user.mobile.passwd.login", request -> login(request, "mobile"));
        CloudServer.register("tuya.m.user.email.password.login", request -> login(request, "email"));
        // version 2.0 logs in a username with the code sent to it, hashed and encrypted as a password
        CloudServer.register("tuya.m.user.uid.password.login", request -> "2.0".equals(request.version)
                ? codeLogin(request, "username", password(request, "accessToken"), true) : login(request, "uid"));
        // a uid that has no account yet is registered
        CloudServer.register("tuya.m.user.uid.password.login.reg", request ->
                request.store.find(ACCOUNTS, accountId(request, "uid")) == null ? register(request, "uid") : login(request, "uid"));
        CloudServer.register("tuya.industry.base.app.code.login",
                request -> codeLogin(request, "loginName", request.postData.getString("code"), false));
        CloudServer.register("tuya.m.user.username.code.get", request -> sendCode(request, "username"));
        // the code check leaves the code to the login or reset that follows
        CloudServer.register("tuya.industry.house.app.checkcode", request -> {
            checkCode(request, "userName", "code");
            return true;
        });
        CloudServer.register("tuya.m.user.email.code.send", request -> sendCode(request, "email"));
        CloudServer.register("tuya.m.user.mobile.sendcode", request -> sendCode(request, "mobile"));
        CloudServer.register("tuya.m.user.email.password.reset", request -> resetPassword(request, "email", "emailCode"));
        CloudServer.register("tuya.m.user.mobile.passwd.reset", request -> resetPassword(request, "mobile", "code"));
        CloudServer.register("tuya.m.user.info.get", UserCloudApis::info);
        CloudServer.register("tuya.industry.base.admin.detail.uid.and.industryType", UserCloudApis::info);
        CloudServer.register("tuya.m.app.build.common.get", request -> request.store.get(CONFIG, "common"));
        // an address on this stand-in that takes the file with PUT (see upload)
        CloudServer.register("tuya.m.storage.upload.sign", request -> {
            String path = "/storage/" + request.postData.getString("biz") + "/" + account(request).getString("uid")
                    + "/" + request.postData.getString("uploadFileName");
            JSONObject headers = new JSONObject();
            headers.put("Content-Type", request.postData.getString("type"));
            JSONObject sign = new JSONObject();
            sign.put("url", request.apiUrl.substring(0, request.apiUrl.lastIndexOf('/')) + path);
            sign.put("headers", headers);
            return sign;
        });
        CloudServer.register("tuya.m.user.unit.temp.update", request -> {
            account(request).put("tempUnit", request.postData.getIntValue("tempUnit"));
            return true;
        });
        // withdrawal: the session whose password was checked withdraws with its session id as key
        // (the key that the check answers)
        CloudServer.register("tuya.m.cl.user.pwd.check", request -> {
            JSONObject account = account(request);
            if (!account.getString("passwd").equals(request.postData.getString("password"))) {
                throw new CloudException(USER_PASSWD_WRONG, "wrong password");
            }
            session(request).put("passwordChecked", true);
            JSONObject key = new JSONObject();
            key.put("key", request.sid);
            return key;
        });
        CloudServer.register("tuya.m.cl.user.withdraw", request -> {
            JSONObject account = account(request);
            if (!request.sid.equals(request.postData.getString("key")) || !session(request).getBooleanValue("passwordChecked")) {
                throw new CloudException(TOKEN_INVALID, "key invalid");
            }
            for (JSONObject session : request.store.list(SESSIONS)) {
                if (account.getString("id").equals(session.getString("account"))) {
                    request.store.remove(SESSIONS, session.getString("sid"));
                }
            }
            request.store.remove(ACCOUNTS, account.getString("id"));
            return true;
        });
        CloudServer.register("tuya.industry.house.app.user.lougout", request -> {
            request.store.remove(SESSIONS, session(request).getString("sid"));
            JSONObject result = new JSONObject();
            result.put("success", true);
            return result;
        });
        CloudServer.register("tuya.industry.base.modify.admin.nicknameAndHeadPic", request -> {
            JSONObject account = account(request);
            JSONObject info = new JSONObject();
            for (String key : new String[]{"nickname", "headImg"}) {
                if (request.postData.containsKey(key)) {
                    account.put(key, request.postData.getString(key));
                    info.put(key, request.postData.getString(key));
                }
            }
            return info;
        });
        CloudServer.register("tuya.m.user.timezone.update", request -> {
            account(request).put("timezoneId", request.postData.getString("timezoneId"));
            return true;
        });
    }

    /**
     * A fresh RSA key pair: the public half goes to the client with a token, the private half is
     * kept under that token.
     */
    static JSONObject token() throws CloudException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            RSAPublicKey key = (RSAPublicKey) pair.getPublic();
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, pair.getPrivate());
            JSONObject result = new JSONObject();
            result.put("token", token);
            result.put("publicKey", key.getModulus().toString(16));
            result.put("exponent", key.getPublicExponent().toString(16));
            return result;
        } catch (Exception e) {
            throw new CloudException(CloudServer.SERVER_ERROR, String.valueOf(e));
        }
    }

    /**
     * The password's MD5 as the client sent it, decrypted when it came encrypted with a token's key.
     */
    private static String password(CloudRequest request) throws CloudException {
        return password(request, "passwd");
    }

    static String password(CloudRequest request, String passwdKey) throws CloudException {
        String passwd = request.postData.getString(passwdKey);
        if (!request.postData.containsKey("token")) {
            return passwd;
        }
        if (request.postData.getIntValue("ifencrypt") == 1) {
            return decrypt(request.postData.getString("token"), passwd);
        }
        if (TOKENS.remove(String.valueOf(request.postData.getString("token"))) == null) {
            throw new CloudException(TOKEN_INVALID, "token invalid");
        }
        return passwd;
    }

    /**
     * The text encrypted with the key of the token, which serves this one call.
     */
    static String decrypt(String token, String text) throws CloudException {
        PrivateKey key = TOKENS.remove(String.valueOf(token));
        if (key == null) {
            throw new CloudException(TOKEN_INVALID, "token invalid");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CloudException(USER_PASSWD_WRONG, "password can't be read");
        }
    }

    /**
     * A verification code for the account, kept until it is used; the mail or text that carries
     * it is not sent here.
     */
    static boolean sendCode(CloudRequest request, String kind) {
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        JSONObject item = new JSONObject();
        item.put("code", code);
        request.store.put(CODES, accountId(request, kind), item);
        return true;
    }

    static void useCode(CloudRequest request, String kind, String codeKey) throws CloudException {
        checkCode(request, kind, codeKey);
        request.store.remove(CODES, accountId(request, kind));
    }

    private static void checkCode(CloudRequest request, String kind, String codeKey) throws CloudException {
        JSONObject sent = request.store.find(CODES, accountId(request, kind));
        if (sent == null || !sent.getString("code").equals(request.postData.getString(codeKey))) {
            throw new CloudException(CODE_WRONG, "wrong code");
        }
    }

    /**
     * Logs in the account named under nameKey with the code sent to it, as sent or as the MD5
     * (Base64) of it; the code is used up.
     */
    private static JSONObject codeLogin(CloudRequest request, String nameKey, String code, boolean hashed) throws CloudException {
        JSONObject account = request.store.find(ACCOUNTS, accountId(request, nameKey));
        if (account == null) {
            throw new CloudException(USER_NOT_EXISTS, "no such account");
        }
        JSONObject sent = request.store.find(CODES, accountId(request, nameKey));
        if (sent == null || !(hashed ? md5(sent.getString("code")) : sent.getString("code")).equals(code)) {
            throw new CloudException(CODE_WRONG, "wrong code");
        }
        request.store.remove(CODES, accountId(request, nameKey));
        return newSession(request, account);
    }

    private static String md5(String text) throws CloudException {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new CloudException(CloudServer.SERVER_ERROR, String.valueOf(e));
        }
    }

    /**
     * Keeps a file put to an address that tuya.m.storage.upload.sign handed out.
     */
    static void upload(CloudStore store, HttpExchange exchange) throws IOException {
        if ("PUT".equals(exchange.getRequestMethod())) {
            JSONObject file = new JSONObject();
            file.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            file.put("content", exchange.getRequestBody().readAllBytes());
            store.put(FILES, exchange.getRequestURI().getPath(), file);
        }
        exchange.sendResponseHeaders("PUT".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
        exchange.close();
    }

    private static JSONObject info(CloudRequest request) throws CloudException {
        JSONObject account = account(request);
        JSONObject info = new JSONObject();
        for (String key : new String[]{"uid", "email", "mobile", "nickname", "timezoneId", "tempUnit"}) {
            info.put(key, account.get(key));
        }
        info.put("headPic", account.getString("headImg"));
        return info;
    }

    private static boolean resetPassword(CloudRequest request, String kind, String codeKey) throws CloudException {
        return resetPassword(request, kind, codeKey, request.postData.getString("newPasswd"));
    }

    static boolean resetPassword(CloudRequest request, String kind, String codeKey, String passwd) throws CloudException {
        useCode(request, kind, codeKey);
        request.store.get(ACCOUNTS, accountId(request, kind)).put("passwd", passwd);
        return true;
    }

    static String accountId(CloudRequest request, String kind) {
        return request.postData.getString("countryCode") + "/" + request.postData.getString(kind);
    }

    private static JSONObject register(CloudRequest request, String kind) throws CloudException {
        return register(request, kind, password(request));
    }

    static JSONObject register(CloudRequest request, String kind, String passwd) throws CloudException {
        String id = accountId(request, kind);
        if (request.store.find(ACCOUNTS, id) != null) {
            throw new CloudException(USER_EXISTS, "account exists");
        }
        JSONObject account = new JSONObject();
        account.put("id", id);
        account.put("uid", "u" + request.store.nextId());
        account.put("phoneCode", request.postData.getString("countryCode"));
        account.put(kind, request.postData.getString(kind));
        account.put("passwd", passwd);
        request.store.put(ACCOUNTS, id, account);
        return newSession(request, account);
    }

    private static JSONObject login(CloudRequest request, String kind) throws CloudException {
        return login(request, kind, password(request));
    }

    static JSONObject login(CloudRequest request, String kind, String passwd) throws CloudException {
        JSONObject account = request.store.find(ACCOUNTS, accountId(request, kind));
        if (account == null) {
            throw new CloudException(USER_NOT_EXISTS, "no such account");
        }
        if (!account.getString("passwd").equals(passwd)) {
            throw new CloudException(USER_PASSWD_WRONG, "wrong password");
        }
        return newSession(request, account);
    }

    private static JSONObject newSession(CloudRequest request, JSONObject account) {
        String sid = "s" + new BigInteger(64, RANDOM).toString(16) + request.store.nextId();
        JSONObject session = new JSONObject();
        session.put("sid", sid);
        session.put("account", account.getString("id"));
        request.store.put(SESSIONS, sid, session);
        JSONObject user = new JSONObject();
        for (String key : new String[]{"uid", "phoneCode", "email", "mobile", "timezoneId"}) {
            user.put(key, account.get(key));
        }
        user.put("nickName", account.getString("nickname"));
        user.put("headPic", account.getString("headImg"));
        user.put("sid", sid);
        return user;
    }

    /**
     * The session that the call runs in; none is an error answer.
     */
    static JSONObject session(CloudRequest request) throws CloudException {
        JSONObject session = request.sid == null ? null : request.store.find(SESSIONS, request.sid);
        if (session == null) {
            throw new CloudException(USER_SESSION_INVALID, "session invalid");
        }
        return session;
    }

    /**
     * The account of the session that the call runs in.
     */
    static JSONObject account(CloudRequest request) throws CloudException {
        return request.store.get(ACCOUNTS, session(request).getString("account"));
    }
}
