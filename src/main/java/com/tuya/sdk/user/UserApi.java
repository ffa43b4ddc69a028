/*
 * Builds and sends the account, login, message and configuration requests of the user module.
 * Every public method makes a fresh ApiParams from an API name and a version string, fills its
 * post data, often sets whether a session is required and sometimes turns caching off. It then
 * hands the request to a helper inherited from Business: asyncRequest with the class to parse the
 * reply into, asyncArrayList for list replies, or asyncRequestBoolean. Results reach the caller
 * only through the listener it passes. No method writes a field, so calls share no state apart
 * from the API-name fields they read.
 */
package com.tuya.sdk.user;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.user.bean.KeyBean;
import com.tuya.sdk.user.bean.ResponseBean;
import com.tuya.sdk.user.bean.StorageSign;
import com.tuya.sdk.user.bean.ThirdIntegrationBean;
import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.sdk.user.bean.UserInfoBean;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.bean.ResultBean;
import com.tuya.smart.android.user.bean.CommonConfigBean;
import com.tuya.smart.android.user.bean.QRDeviceInfoBean;
import com.tuya.smart.android.user.bean.Region;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.MessageHasNew;
import com.tuya.smart.interior.bean.UserExBean;
import com.tuya.smart.interior.bean.UserRespBean;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.sdk.bean.message.MessageBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Extends Business only to use its asynchronous request helpers. The class declares no constructor
 * and no mutable state of its own; apart from four instance fields for QR login, its fields are
 * constant API names and post-data keys.
 */
public class UserApi extends Business{

	/**
	 * Has the same value as modifyAdminProfileApi. As a result, modifyNickname,
	 * modifyNicknameAndHeadImg and modifyUserInfo all call one API name, and only their version
	 * strings and post data set them apart.
	 */
	public static final String modifyNicknameAndHeadPicApi = "tuya.industry.base.modify.admin.nicknameAndHeadPic";
	/**
	 * Sent with version 2.0 by getUploadSign, which returns a StorageSign.
	 */
	public static final String storageUploadSignApi = "tuya.m.storage.upload.sign";
    public static final String modifyAdminProfileApi = "tuya.industry.base.modify.admin.nicknameAndHeadPic";
	public static final String emailCodeSendApi = "tuya.m.user.email.code.send";
	public static final String mobileSendCodeApi = "tuya.m.user.mobile.sendcode";
	public static final String mobilePasswordResetApi = "tuya.m.user.mobile.passwd.reset";
	public static final String emailPasswordResetApi = "tuya.m.user.email.password.reset";
	public static final String uidRegisterApi = "tuya.m.user.uid.register";
	public static final String emailRegisterApi = "tuya.m.user.email.register";
	public static final String mobileRegisterApi = "tuya.m.user.mobile.register";
	public static final String codeLoginApi = "tuya.m.user.code.login";
	public static final String industryAppCodeLoginApi = "tuya.industry.base.app.code.login";
	public static final String uidPasswordLoginApi = "tuya.m.user.uid.password.login";
	public static final String uidPasswordLoginRegApi = "tuya.m.user.uid.password.login.reg";
	public static final String mobilePasswordLoginApi = "tuya.m.user.mobile.passwd.login";
	public static final String emailPasswordLoginApi = "tuya.m.user.email.password.login";
	public static final String industryLogoutApi = "tuya.industry.house.app.user.lougout";
	public static final String emailTokenCreateApi = "tuya.m.user.email.token.create";
	public static final String mobileTokenGetApi = "tuya.m.user.mobile.token.get";
	public static final String uidTokenCreateApi = "tuya.m.user.uid.token.create";
	public static final String passwordCheckTokenCreateApi = "tuya.m.user.password.check.token.create";
	public static final String passwordCheckApi = "tuya.m.user.password.check";

    /**
     * Used only by checkMobileCode. It is the one API name in this group that does not use the
     * same prefix as its neighbours, so keep it as it is when changing the others.
     */
    public static final String mobileCheckCodeApi = "s.m.user.mobile.check.code";
	public static final String bindPhoneOrEmailSendCodeApi = "tuya.industry.base.admin.bind.phone.or.email.sendcode";
	public static final String bindPhoneOrEmailApi = "tuya.industry.base.admin.bind.phone.or.email";
	public static final String qqLoginApi = "tuya.m.user.qq.login";
	public static final String wxLoginApi = "tuya.m.user.wx.login";
	public static final String facebookLoginApi = "tuya.m.user.facebook.login";
	public static final String instagramLoginApi = "tuya.m.user.instagram.login";
	/**
	 * Used by loginWithWeibo, which is the only third-party login here that passes no country
	 * code.
	 */
	public static final String weiboLoginApi = "airtake.user.login.weibo";
	public static final String twitterLoginApi = "tuya.m.user.twitter.login";
	/**
	 * Read by queryAppDomain, which sends "ALL" as bizCode when the caller gives none.
	 */
	public static final String appDomainQueryApi = "tuya.m.app.domain.query";
	// post data keys
	public static final String countryCodeKey = "countryCode";
	public static final String emailKey = "email";
	public static final String mobileKey = "mobile";
	/**
	 * codeTypeKey, codeKey, serverKey and usernameKey are shared body keys. Changing one changes
	 * the body of every method that uses it, for example getUsernameCode and checkHouseCode.
	 */
	public static final String codeTypeKey = "codeType";
	public static final String codeKey = "code";
	public static final String serverKey = "server";
	public static final String usernameKey = "username";
	// api
	public static final String regionListApi = "tuya.m.user.region.list";
	public static final String areaSelectApi = "tuya.m.user.area.select";
	public static final String usernameCodeGetApi = "tuya.m.user.username.code.get";
	public static final String houseCheckCodeApi = "tuya.industry.house.app.checkcode";
	public static final String usernameTokenGetApi = "tuya.m.user.username.token.get";
	public static final String usernameRegisterApi = "tuya.m.user.username.register";
	public static final String appBuildCommonGetApi = "tuya.m.app.build.common.get";
	public static final String thirdLoginApi = "tuya.m.user.third.login";
	public static final String timezoneUpdateApi = "tuya.m.user.timezone.update";
	public static final String userInfoGetApi = "tuya.m.user.info.get";
	public static final String msgListApi = "tuya.m.msg.list";
	public static final String msgRemoveApi = "tuya.m.msg.remove";
	public static final String msgNewApi = "tuya.m.msg.new";
	public static final String userMsgNewApi = "tuya.m.user.msg.new";
	/**
	 * Has the same value as appBuildCommonGetApi. getCommonConfig calls it with version 2.0 and
	 * getCommonConfigV1 calls it with version 1.0, so both reach the same API name.
	 */
	public static final String commonConfigApi = "tuya.m.app.build.common.get";

	/**
	 * Used by getAdminDetail, which also posts a fixed industryType string.
	 */
	public static final String adminDetailApi = "tuya.industry.base.admin.detail.uid.and.industryType";

	// qr code login
    public String qrTokenCreateApi = "tuya.m.user.qr.token.create";
    public String qrLoginApi = "tuya.industry.base.app.admin.qrLogin";
    public String qrTokenUserGetApi = "tuya.m.user.qr.token.user.get";
	public String qrCodeInfoApi = "tuya.industry.base.app.admin.qrCodeInfo";


	/**
     * get password check token
     *
     * @param listener
     */
    public void getPasswordCheckToken(ResultListener<TokenBean> listener) {
        // Adds no post data, so only the session marks whose token is created. The TokenBean that
        // comes back carries the kind of token that checkPassword accepts as its token argument.
        ApiParams apiParams = new ApiParams(passwordCheckTokenCreateApi, "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, TokenBean.class, listener);
    }

    /**
     * check old password
     *
     * @param passwd old password
     * @param token token
     * @param ifencrypt 0 no 1 yes
     * @param listener
     */
    public void checkPassword(String passwd, String token, boolean ifencrypt, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(passwordCheckApi, "1.0");
        apiParams.putPostData("token", token);
        apiParams.putPostData("passwd", passwd);
        // The boolean is posted as a number rather than a boolean value: true becomes 1 and false
        // becomes 0. Every other ifencrypt flag in this class is converted the same way.
        apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }
    /**
     * Check the verification code sent to a mobile number.
     *
     * @param countryCode country code
     * @param mobile mobile number
     * @param code verification code
     * @param listener result listener.
     */
    public void checkMobileCode(String countryCode, String mobile, String code, final ResultListener<Boolean> listener) {
        // Like the other calls that do not require a session, this one passes countryCode to the
        // three-argument ApiParams constructor and also posts it under countryCodeKey. The body
        // and the request parameters therefore both carry the same value.
        ApiParams apiParams = new ApiParams(mobileCheckCodeApi, "1.0", countryCode);
        apiParams.putPostData(countryCodeKey, countryCode);
        apiParams.putPostData(mobileKey, mobile);
        apiParams.putPostData(codeKey, code);
        apiParams.setSessionRequire(false);
        asyncRequest(apiParams, Boolean.class, listener);
    }

	/**
     * Send text message.
     *
     * @param mobile mobile number
     * @param countryCode country code
     * @param listener send message listener.
     */
    public void sendMobileCode(String countryCode, String mobile, final ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(mobileSendCodeApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		// Caching is turned off here but not in checkMobileCode. The code-sending and third-party
		// login calls do the same, so each call goes out as its own request.
		apiParams.setShouldCache(false);
        apiParams.putPostData(countryCodeKey, countryCode);
        apiParams.putPostData(mobileKey, mobile);
        asyncRequest(apiParams, Boolean.class, listener);
    }

	/**
	 * 邮箱发送验证码
	 *
	 * @param countryCode country code
	 * @param email
	 * @param title
	 * @param listener
	 */
	public void sendEmailCode(String countryCode, String email, String title, ResultListener<Boolean> listener) {
		// The title is posted exactly as passed. No session is required, so this call can be made
		// before any user is signed in.
		ApiParams apiParams = new ApiParams(emailCodeSendApi, "1.0", countryCode);
		apiParams.putPostData(countryCodeKey, countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData(emailKey, email);
		apiParams.putPostData("title", title);
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
     * 邮箱重发验证码
     *
     * @param email
     * @param title
     * @param listener
     *
     */
    public void resendEmailCode(String countryCode, String email, String title, ResultListener<Boolean> listener) {
        // Calls sendEmailCode with the same arguments, so a resend reaches the same API name with
        // an identical body. The server receives nothing that marks it as a repeat.
        sendEmailCode(countryCode, email, title, listener);
    }

	/**
	 * Login with phone and verification code.
	 *
	 * @param countryCode country code
	 * @param phone phone number
	 * @param code verification code
	 * @param listener
	 */
	public void loginWithCode(String countryCode, String phone, String code, final ResultListener<User> listener) {
		// Uses industryAppCodeLoginApi instead of codeLoginApi. The phone number is posted under
		// the key loginName rather than mobile, and the reply is parsed as a User.
		ApiParams apiParams = new ApiParams(industryAppCodeLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("loginName", phone);
		apiParams.putPostData("code", code);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log out
	 * @param tuyaUid
	 * @param sessionId
	 * @param resultListener
	 */
	public void logoutUser(String tuyaUid, String sessionId, final ResultListener<ResultBean> resultListener) {
		// Besides the uid and session id, the body always carries industryType set to the fixed
		// string "illumination". The call itself requires a session.
		ApiParams apiParams = new ApiParams(industryLogoutApi, "1.0");
		apiParams.putPostData("tuyaUid", tuyaUid);
		apiParams.putPostData("sessionId", sessionId);
		apiParams.putPostData("industryType", "illumination");
		apiParams.setSessionRequire(true);
		asyncRequest(apiParams, ResultBean.class, resultListener);
	}

	/**
	 * log out
	 * @param resultListener
	 */
	public void logout(final ResultListener<ResultBean> resultListener) {
		// Reaches the same logout API as logoutUser but posts no body fields at all. It relies on
		// the required session alone.
		ApiParams apiParams = new ApiParams(industryLogoutApi, "1.0");
		apiParams.setSessionRequire(true);
		asyncRequest(apiParams, ResultBean.class, resultListener);
	}

	/**
	 * update nickname
	 *
	 * @param nickname
	 * @param listener
	 */
	public void modifyNickname(String nickname, ResultListener<Boolean> listener) {
		// Posts only the nickname, at version 1.0, and expects a Boolean back.
		// modifyNicknameAndHeadImg uses the same API name at version 3.1 and expects a String
		// instead.
		ApiParams apiParams = new ApiParams(modifyNicknameAndHeadPicApi, "1.0");
		apiParams.setSessionRequire(true);
		apiParams.putPostData("nickname", nickname);
        asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * 分组
	 *
	 * @param countryCode
	 * @param phone
	 * @param password
	 * @param token
	 * @param listener
	 */
	public void loginWithMobilePassword(String countryCode, String phone, String password, String token, boolean ifencrypt,
	                                    final ResultListener<User> listener) {
		// Version 3.0 of the mobile login. The password is posted exactly as passed, alongside the
		// ifencrypt flag and the token. No hashing happens on this path.
		ApiParams apiParams = new ApiParams(mobilePasswordLoginApi, "3.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("mobile", phone);
		apiParams.putPostData("passwd", password);
		// options is a JSON text string, not a nested map, so the body carries the literal text
		// {"group": 1}. The same literal appears in most of the login and register calls in this
		// class.
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * 分组
	 *
	 * @param countryCode
	 * @param email
	 * @param password
	 * @param listener
	 */
	public void loginWithEmailPassword(String countryCode, String email, String password, String token, boolean ifencrypt,
	                                   final ResultListener<User> listener) {
		// Same shape as loginWithMobilePassword, with the address posted under email instead of
		// mobile.
		ApiParams apiParams = new ApiParams(emailPasswordLoginApi, "3.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("email", email);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * Register with email. support group
	 * 
	 * @param countryCode country code
	 * @param email email
	 * @param password user password
	 * @param listener
	 */
	public void registerWithEmail(String countryCode, String email, String password, String token, boolean ifencrypt, final ResultListener<User> listener) {
		// Version 1.0 of email registration, which sends no auth code. registerWithEmailAuth uses
		// the same API name at version 2.0 and adds an authCode field.
		ApiParams apiParams = new ApiParams(emailRegisterApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("email", email);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * Register with phone and verification code. support group
	 *
	 * @param countryCode country code
	 * @param phone phone number
	 * @param password user password
	 * @param code verification code
	 * @param listener
	 */
	public void registerWithMobile(String countryCode, String phone, String password, String code, final ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams(mobileRegisterApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("mobile", phone);
		// This is the only method here that hashes the password on the client, using
		// MD5Util.md5AsBase64 on the raw password. It sends no ifencrypt flag; the other register
		// and login calls post the password as given together with that flag.
		apiParams.putPostData("passwd", MD5Util.md5AsBase64(password));
		apiParams.putPostData("code", code);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * Get token to Register with phone and verification code. support group
	 *
	 * @param countryCode country code
	 * @param phone phone number
	 * @param listener
	 */
	public void getMobileToken(String countryCode, String phone, final ResultListener<TokenBean> listener) {
		// Posts only the country code and mobile number, without a session, and returns a
		// TokenBean. getEmailToken and getUidToken follow the same pattern with email and uid
		// instead.
		ApiParams apiParams = new ApiParams(mobileTokenGetApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("mobile", phone);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, TokenBean.class, listener);
	}

	/**
	 * Get token to Register with email. support group
	 * 
	 * @param countryCode country code
	 * @param email email
	 * @param listener
	 */
	public void getEmailToken(String countryCode, String email, final ResultListener<TokenBean> listener) {
		ApiParams apiParams = new ApiParams(emailTokenCreateApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("email", email);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, TokenBean.class, listener);
	}

	/**
	 * Get token to Register with uid. support group
	 * 
	 * @param countryCode country code
	 * @param uid uid
	 * @param listener
	 */
	public void getUidToken(String countryCode, String uid, final ResultListener<TokenBean> listener) {
		// Builds the same body shape as getCLUidToken but under a different API name. The two are
		// not interchangeable.
		ApiParams apiParams = new ApiParams(uidTokenCreateApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("uid", uid);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, TokenBean.class, listener);
	}

	/**
	 * Reset password.
	 *
	 * @param countryCode country code
	 * @param email email
	 * @param emailCode verification code
	 * @param newPassword user password
	 * @param listener
	 */
	public void resetEmailPassword(String countryCode, String email, String emailCode, String newPassword,
	                               final ResultListener<Boolean> listener) {
		// The email reset posts its code under emailCode, while resetMobilePassword posts its code
		// under code. Both send the new password as given under newPasswd.
		ApiParams apiParams = new ApiParams(emailPasswordResetApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("email", email);
		apiParams.putPostData("emailCode", emailCode);
		apiParams.putPostData("newPasswd", newPassword);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * Reset password.
	 *
	 * @param countryCode country code
	 * @param phone phone number
	 * @param code verification code
	 * @param newPassword user password
	 * @param listener
	 */
	public void resetMobilePassword(String countryCode, String phone, String code, String newPassword,
	                                final ResultListener<Boolean> listener) {
		ApiParams apiParams = new ApiParams(mobilePasswordResetApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("mobile", phone);
		apiParams.putPostData("code", code);
		apiParams.putPostData("newPasswd", newPassword);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * Register with uid. support group
	 *
	 * @param countryCode country code
	 * @param uid uid
	 * @param userPassword user password
	 * @param listener
	 */
	public void registerWithUid(String countryCode, String uid, String userPassword, String token, boolean ifencrypt,
	                            ResultListener<User> listener) {
		// Posts the token, the ifencrypt flag as 1 or 0, and the group options. The password is
		// sent as given under passwd.
		ApiParams apiParams = new ApiParams(uidRegisterApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("uid", uid);
		apiParams.putPostData("passwd", userPassword);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.putPostData("token", token);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with uid
	 *
	 * @param countryCode country code
	 * @param phone user uid
	 * @param password user password
	 * @param listener
	 */
	public void loginWithUid(String countryCode, String phone, String password, String token, boolean ifencrypt,
	                         final ResultListener<User> listener) {
		// The argument named phone is posted under the key uid, so callers must pass the uid here.
		ApiParams apiParams = new ApiParams(uidPasswordLoginApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("uid", phone);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with uid support to create group.
	 *
	 * @param countryCode country code
	 * @param phone user uid
	 * @param password user password
	 * @param listener
	 */
	public void loginWithUidAndCreateGroup(String countryCode, String phone, String password, String token, boolean ifencrypt, boolean createGroup,
	                                       final ResultListener<User> listener) {
		// Uses the login-or-register API name. createGroup is posted as a raw boolean, not
		// converted to 1 or 0 the way ifencrypt is.
		ApiParams apiParams = new ApiParams(uidPasswordLoginRegApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("uid", phone);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("createGroup", createGroup);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}
	/**
	 * log in with uid support to create group.
	 *
	 * @param countryCode country code
	 * @param phone user uid
	 * @param password user password
	 * @param listener
	 */
	public void loginWithUidResp(String countryCode, String phone, String password, String token, boolean ifencrypt, boolean createGroup,
	                             final ResultListener<UserRespBean> listener) {
		// Builds exactly the same body as loginWithUidAndCreateGroup. The only difference is that
		// the reply is parsed as UserRespBean instead of User.
		ApiParams apiParams = new ApiParams(uidPasswordLoginRegApi, "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("uid", phone);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("createGroup", createGroup);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, UserRespBean.class, listener);
	}

	/**
	 * 发送绑定验证码
	 *
	 * @param countryCode country code
	 * @param target phone or email
	 * @param listener
	 */
	public void sendBindCode(String countryCode, String target, ResultListener<Boolean> listener) {
		// Requires a session, turns caching off and adds the fixed industryType. The destination
		// goes under target, which holds either a phone number or an email address.
		ApiParams apiParams = new ApiParams(bindPhoneOrEmailSendCodeApi, "1.0");
		apiParams.setSessionRequire(true);
		apiParams.setShouldCache(false);
		apiParams.putPostData("industryType", "illumination");
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("target", target);
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * Posts the country code, mobile and code under a session and parses the reply as
	 * UserInfoBean. Unlike sendBindCode, it sends no industryType and uses the key mobile rather
	 * than target.
	 */
	public void bindPhoneOrEmail(String countryCode, String mobile, String code, ResultListener<UserInfoBean> listener) {
		ApiParams apiParams = new ApiParams(bindPhoneOrEmailApi, "1.0");
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("mobile", mobile);
		apiParams.putPostData("code", code);
		apiParams.setSessionRequire(true);
		asyncRequest(apiParams, UserInfoBean.class, listener);
	}

	/**
	 * log in with weChat token code.
	 *
	 * @param countryCode country code
	 * @param code weChat auth code
	 * @param listener
	 */
	public void loginWithWechat(String countryCode, String code, final ResultListener<User> listener) {
		// The third-party logins from here to loginWithTwitter share one pattern: no session,
		// caching off, the group options, and a reply parsed as a User. Only the credential fields
		// differ between them.
		ApiParams apiParams = new ApiParams(wxLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("code", code);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("options", "{\"group\": 1}");
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with qq access token and user id.
	 *
	 * @param countryCode country code
	 * @param userid qq user id
	 * @param accessToken qq access token
	 * @param listener
	 */
	public void loginWithQq(String countryCode, String userid, String accessToken, final ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams(qqLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("userId", userid);
		apiParams.putPostData("accessToken", accessToken);
		apiParams.putPostData("options", "{\"group\": 1}");
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with weibo access token and user id.
	 * 
	 * @param userid weibo user id
	 * @param accessToken weibo access token
	 * @param listener
	 */
	public void loginWithWeibo(String userid, String accessToken, final ResultListener<User> listener) {
		// No country code goes to the constructor or the body. That leaves the user id, the access
		// token and the options as the only fields.
		ApiParams apiParams = new ApiParams(weiboLoginApi, "1.0");
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("userId", userid);
		apiParams.putPostData("accessToken", accessToken);
		apiParams.putPostData("options", "{\"group\": 1}");
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with facebook token.
	 *
	 * @param countryCode country code
	 * @param accessToken facebook access token
	 * @param listener
	 */
	public void loginWithFacebook(String countryCode, String accessToken, final ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams(facebookLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("accessToken", accessToken);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with instagram token.
	 *
	 * @param countryCode country code
	 * @param accessToken instagram access token
	 * @param listener
	 */
	public void loginWithInstagram(String countryCode, String accessToken, final ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams(instagramLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.putPostData("accessToken", accessToken);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * log in with twitter token and secret
	 *
	 * @param countryCode country code
	 * @param accessToken twitter access token
	 * @param accessTokenSecret
	 * @param listener
	 */
	public void loginWithTwitter(String countryCode, String accessToken, String accessTokenSecret, final ResultListener<User> listener) {
		// Twitter is the only third-party login here that needs two secrets. It posts both
		// accessToken and accessTokenSecret.
		ApiParams apiParams = new ApiParams(twitterLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("accessToken", accessToken);
		apiParams.putPostData("accessTokenSecret", accessTokenSecret);
		apiParams.putPostData("options", "{\"group\": 1}");
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * 使用三方平台登录
	 *
	 * @param countryCode country code
	 * @param accessToken third party access token
	 * @param type third party platform name
	 * @param extraInfo
	 * @param listener
	 */
	public void loginWithThirdParty(String countryCode, String accessToken, String type, String extraInfo,
	                                final ResultListener<User> listener) {
		// The generic third-party login. The platform name and extraInfo are posted exactly as
		// given, so the server, not this method, decides what each type expects.
		ApiParams apiParams = new ApiParams(thirdLoginApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.setShouldCache(false);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("accessToken", accessToken);
		apiParams.putPostData("type", type);
		apiParams.putPostData("extraInfo", extraInfo);
		apiParams.putPostData("options", "{\"group\": 1}");
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * 用户数据升级
	 * 
	 * @param listener
	 */
	public void upgradeUserData(final ResultListener<Boolean> listener) {
		// Uses a literal API name instead of a constant and posts a fixed dataVersion of 1. It
		// never calls setSessionRequire, so the default of the ApiParams constructor applies.
		// applyLogout, updateTempUnit, checkPwd and withdrawAccount do the same.
		ApiParams apiParams = new ApiParams("tuya.m.user.data.upgrade", "1.0");
		apiParams.putPostData("dataVersion", 1);
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * 申请注销
	 * 
	 * @param listener
	 */
	public void applyLogout(final ResultListener<Boolean> listener) {
		ApiParams apiParams = new ApiParams("tuya.m.user.apply.logout", "1.0");
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * Send email auth code.
	 *
	 * @param countryCode
	 * @param email
	 * @param listener
	 */
	public void sendEmailAuthCode(String countryCode, String email, ResultListener<Boolean> listener) {
		// Also uses a literal API name. No session is required, and the reply is parsed as a
		// Boolean.
		ApiParams apiParams = new ApiParams("tuya.m.user.email.auth.code", "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("email", email);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, Boolean.class, listener);
	}


	/**
	 * Register with email. support group
	 *
	 * @param countryCode country code
	 * @param email email
	 * @param password user password
	 * @param listener
	 */
	public void registerWithEmailAuth(String countryCode, String email, String password, String token, String authCode, boolean ifencrypt,
	                                  final ResultListener<User> listener) {
		// Same body as registerWithEmail plus the authCode field, sent at version 2.0.
		ApiParams apiParams = new ApiParams(emailRegisterApi, "2.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("email", email);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("authCode", authCode);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * 更新温度设置
	 *
	 * @param tempUnit
	 * @param listener
	 */
    public void updateTempUnit(int tempUnit, ResultListener<Boolean> listener) {
        // The int temperature unit is posted exactly as given, at version 2.0, and nothing here
        // checks its range.
        ApiParams apiParams = new ApiParams("tuya.m.user.unit.temp.update", "2.0");
        apiParams.putPostData("tempUnit", tempUnit);
		asyncRequest(apiParams, Boolean.class, listener);
    }

	/**
	 * update timezone
	 *
	 * @param timezoneId
	 * @param listener
	 */
	public void updateTimezone(String timezoneId, ResultListener<Boolean> listener) {
		// Requires a session. The timezone id is posted without any check, so a null or malformed
		// id goes straight to the server.
		ApiParams apiParams = new ApiParams(timezoneUpdateApi, "1.0");
		apiParams.putPostData("timezoneId", timezoneId);
		apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * 获取文件上传签名
	 *
	 * @param uploadFileName
	 * @param type
	 * @param method post or get
	 * @param biz
	 * @param listener
	 */
	public void getUploadSign(String uploadFileName, String type, String method, String biz, final ResultListener<StorageSign> listener) {
		// Requires a session and posts all four strings exactly as given. The StorageSign that
		// comes back is the only output.
		ApiParams apiParams = new ApiParams(storageUploadSignApi, "2.0");
		apiParams.setSessionRequire(true);
		apiParams.putPostData("uploadFileName", uploadFileName);
		apiParams.putPostData("type", type);
		apiParams.putPostData("method", method);
		apiParams.putPostData("biz", biz);
		asyncRequest(apiParams, StorageSign.class, listener);
	}

	/**
	 * update user profile
	 *
	 * @param nickname
	 * @param headImg
	 * @param listener
	 */
	public void modifyNicknameAndHeadImg(String nickname, String headImg, final ResultListener<String> listener) {
		// Version 3.1 of the shared profile API. It always posts both fields, even when one of
		// them is null, and the reply is parsed as a String.
		ApiParams apiParams = new ApiParams(modifyNicknameAndHeadPicApi, "3.1");
		apiParams.setSessionRequire(true);
		apiParams.putPostData("nickname", nickname);
		apiParams.putPostData("headImg", headImg);
		asyncRequest(apiParams, String.class, listener);
	}

	/**
	 * update user profile
	 *
	 * @param listener
	 */
	public void modifyUserInfo(UserInfoBean bean, final ResultListener<UserInfoBean> listener){
		// bean must not be null, because its getters are called without a check. Only fields that
		// are not null are posted. For example, a bean with nickname "A" and headImg null sends
		// only nickname=A, so a null field is left out of the request rather than cleared.
		ApiParams apiParams = new ApiParams(modifyAdminProfileApi, "1.0");
		apiParams.setSessionRequire(true);
		if (bean.getNickname() != null)
			apiParams.putPostData("nickname", bean.getNickname());
		if (bean.getHeadImg() != null)
			apiParams.putPostData("headImg", bean.getHeadImg());
		asyncRequest(apiParams, UserInfoBean.class, listener);
	}

	/**
	 * 拉取地区列表
	 *
	 * @param countryCode
	 * @param listener
	 */
    public void getRegionList(String countryCode, final ResultListener<Region> listener) {
		// Version 3.0, with no session required. The reply is parsed as a single Region object,
		// not as a list.
		ApiParams apiParams = new ApiParams(regionListApi, "3.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData(countryCodeKey, countryCode);
		asyncRequest(apiParams, Region.class, listener);
	}

	/**
	 * server is added only when TextUtils.isEmpty is false. A null or "" value therefore sends a
	 * request with no server key at all, under the required session.
	 */
	public void selectArea(String server, final ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams(areaSelectApi, "1.0");
		apiParams.setSessionRequire(true);
		if (!TextUtils.isEmpty(server))
			apiParams.putPostData(serverKey, server);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * 获取验证码
	 *
	 * @param username
	 * @param options
	 * @param countryCode
	 * @param codeType
	 * @param listener
	 */
	public void getUsernameCode(String username, String options, String countryCode, int codeType, ResultListener<String> listener) {
		// Posts the username, the int codeType, the fixed industryType and a fixed sendType of 99.
		// The reply is parsed as a String, not a Boolean.
		ApiParams apiParams = new ApiParams(usernameCodeGetApi, "3.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData(countryCodeKey, countryCode);
		apiParams.putPostData(usernameKey, username);
		apiParams.putPostData(codeTypeKey, codeType);
		apiParams.putPostData("industryType", "illumination");
		apiParams.putPostData("sendType", 99);
		asyncRequest(apiParams, String.class, listener);
	}

	/**
	 * 校验验证码
	 *
	 * @param userName
	 * @param options
	 * @param countryCode
	 * @param code
	 * @param codeType
	 * @param listener
	 */
	public void checkHouseCode(String userName, String options, String countryCode, String code, int codeType, ResultListener<Boolean> listener) {
		// The name is posted under userName, with a capital N. getUsernameCode uses usernameKey,
		// which is all lower case, so keep the two spellings as they are. The code, the country
		// code and a sendType of 99 are also posted.
		ApiParams apiParams = new ApiParams(houseCheckCodeApi, "1.0", countryCode);
		apiParams.putPostData(countryCodeKey, countryCode);
		apiParams.putPostData("userName", userName);
		apiParams.putPostData(codeKey, code);
		apiParams.putPostData("sendType", 99);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * get token by username
	 *
	 * @param countryCode
	 * @param username
	 * @param isUid
	 * @param listener
	 */
	public void getUsernameToken(String countryCode, String username, boolean isUid, String prefix, ResultListener<TokenBean> listener) {
		// Version 2.0. isUid is posted as a raw boolean, not converted to 1 or 0.
		ApiParams apiParams = new ApiParams(usernameTokenGetApi, "2.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("username", username);
		apiParams.putPostData("isUid", isUid);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, TokenBean.class, listener);
	}

	/**
	 * 应用客户端获取token
	 *
	 * @param countryCode
	 * @param uid
	 * @param listener
	 */
	public void getCLUidToken(String countryCode, String uid, ResultListener<TokenBean> listener) {
		ApiParams apiParams = new ApiParams("tuya.m.cl.user.uid.token.create", "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("uid", uid);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, TokenBean.class, listener);
	}

	/**
	 * 应用客户端 登录/注册 账号 or openLogin 一体化
	 * @param countryCode
	 * @param username
	 * @param password
	 * @param token
	 * @param ifencrypt
	 * @param listener
	 */
	public void openLogin(String countryCode, String username, String password, String token, boolean ifencrypt,
						  final ResultListener<User> listener) {
		// The username goes under loginName and the password under userSecretKey. This call posts
		// no group options, unlike most logins here.
		ApiParams apiParams = new ApiParams("tuya.m.cl.user.openlogin", "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData("loginName", username);
		apiParams.putPostData(countryCodeKey, countryCode);
		apiParams.putPostData("userSecretKey", password);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("token", token);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * Register with username. support group
	 *
	 * @param countryCode country code
	 * @param username username
	 * @param password user password
	 * @param listener
	 */
	public void registerWithUsername(String code, String countryCode, String username, String password, String token, String prefix, boolean ifencrypt,
	                                 final ResultListener<User> listener) {
		// The code argument is posted under authCode, and the password is sent as given together
		// with the ifencrypt flag.
		ApiParams apiParams = new ApiParams(usernameRegisterApi, "3.0", countryCode);
		apiParams.putPostData("authCode", code);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.putPostData("username", username);
		apiParams.putPostData("passwd", password);
		apiParams.putPostData("token", token);
		apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
		apiParams.putPostData("options", "{\"group\": 1}");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * 查询域名
	 *
	 * @param bizCode
	 * @param listener
	 */
	public void queryAppDomain(String bizCode, final ResultListener<JSONObject> listener) {
		ApiParams apiParams = new ApiParams(appDomainQueryApi, "2.0");
		apiParams.setSessionRequire(true);
		// TextUtils.isEmpty is true for both null and "". Either one makes the request ask for
		// "ALL", while any other value, such as "abc", is posted unchanged.
		if (TextUtils.isEmpty(bizCode)) {
			apiParams.putPostData("bizCode", "ALL");
		} else {
			apiParams.putPostData("bizCode", bizCode);
		}
		asyncRequest(apiParams, JSONObject.class, listener);
	}

	/**
	 * 获取app通用配置
	 *
	 * @param listener
	 */
    public void getCommonConfig(final ResultListener<CommonConfigBean> listener) {
		// Version 2.0, with no session required. getCommonConfigV1 reaches the same API name at
		// version 1.0 and also parses the reply as CommonConfigBean.
		ApiParams apiParams = new ApiParams(appBuildCommonGetApi, "2.0");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, CommonConfigBean.class, listener);
    }

	/**
	 * 获取通用用户信息
	 *
	 * @param listener
	 */
	public void getUserInfo(final ResultListener<UserExBean> listener) {
		// Requires a session, and the reply is parsed as UserExBean. getAdminDetail parses its
		// reply into the same type, although it calls a different API.
		ApiParams apiParams = new ApiParams(userInfoGetApi, "1.0");
		apiParams.setSessionRequire(true);
		asyncRequest(apiParams, UserExBean.class, listener);
    }

	/**
	 * Posts nothing beyond what the constructor receives, and no session is required. The token
	 * comes back as a plain String.
	 */
	public void createQrToken(String countryCode, ResultListener<String> listener) {
		ApiParams apiParams = new ApiParams(qrTokenCreateApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, String.class, listener);
	}

	/**
	 * Requires a session and posts the token together with the long homeId. The reply is parsed as
	 * a String.
	 */
	public void getQrLoginInfo(String countryCode, long homeId, String token, ResultListener<String> listener) {
        ApiParams apiParams = new ApiParams(qrLoginApi, "1.0", countryCode);
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        apiParams.putPostData("homeId", homeId);
        asyncRequest(apiParams, String.class, listener);
    }

    /**
     * Sends only the token, without a session. The reply is parsed as a User.
     */
    public void getQrUser(String countryCode, String token, ResultListener<User> listener) {
        ApiParams apiParams = new ApiParams(qrTokenUserGetApi, "1.0", countryCode);
		apiParams.setSessionRequire(false);
		apiParams.putPostData("token", token);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * Unlike getQrUser, this one requires a session. It posts only the token and parses the reply
	 * as QRDeviceInfoBean.
	 */
	public void getQrCodeInfo(String countryCode, String token, ResultListener<QRDeviceInfoBean> listener) {
        ApiParams apiParams = new ApiParams(qrCodeInfoApi, "1.0", countryCode);
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        asyncRequest(apiParams, QRDeviceInfoBean.class, listener);
    }

    /**
     * login user with username and access token.
     *
     * @param countryCode 国家区号
     * @param userName
     * @param accessToken access token
     * @param listener
     */
    public void loginWithUsernamePassword(String countryCode, String userName, String accessToken, String newToken, boolean ifencrypt, final ResultListener<User> listener) {
        // Reaches the same API name as loginWithUid but at version 2.0. It posts username and
        // accessToken instead of uid and passwd, and the newToken argument goes under token.
        ApiParams apiParams = new ApiParams(uidPasswordLoginApi, "2.0", countryCode);
        apiParams.setSessionRequire(false);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("username", userName);
        apiParams.putPostData("accessToken", accessToken);
        apiParams.putPostData("token", newToken);
        apiParams.putPostData("ifencrypt", ifencrypt ? 1 : 0);
        apiParams.putPostData("options", "{\"group\": 1}");
        asyncRequest(apiParams, User.class, listener);
    }


	/**
	 * Copies every entry of params into the body and adds nothing else, so even countryCode only
	 * appears in the body if the map holds it.
	 */
	public void createLoginToken(String countryCode, Map<String, Object> params, ResultListener<TokenBean> listener) {
		ApiParams apiParams = new ApiParams("tuya.industry.base.app.create.login.token", "1.0", countryCode);
        // A null or empty map skips the copy. In that case only the constructor's arguments reach
        // the request.
        if (params != null && params.size() > 0) {
            Set<Entry<String, Object>> entries = params.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> entry = (Entry<String, Object>)iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                apiParams.putPostData(key, value);
            }
        }
		apiParams.setSessionRequire(false);
        asyncRequest(apiParams, TokenBean.class , listener);
	}

	/**
	 * countryCode is put first, then every map entry, then token and loginPassword. If the map
	 * already holds one of those keys, the explicit arguments are the later writes.
	 */
	public void businessLogin(String countryCode, Map<String, Object> params, String pwd, String token, ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams("tuya.industry.base.app.admin.business.login", "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.setSessionRequire(false);
        if (params != null && params.size() > 0) {
            Set<Entry<String, Object>> entries = params.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> entry = (Entry<String, Object>)iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                apiParams.putPostData(key, value);
            }
        }
		apiParams.putPostData("token", token);
		apiParams.putPostData("loginPassword", pwd);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * The map entries are copied after countryCode, and loginPassword is put last, so the explicit
	 * password is the final write for that key.
	 */
	public void registerUser(String countryCode, Map<String, Object> params, String code, String pwd, ResultListener<User> listener) {
		ApiParams apiParams = new ApiParams("tuya.m.user.register", "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.setSessionRequire(false);
		if (params != null && params.size() > 0) {
            Set<Entry<String, Object>> entries = params.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> entry = (Entry<String, Object>)iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                apiParams.putPostData(key, value);
            }
        }
		apiParams.putPostData("loginPassword", pwd);
		asyncRequest(apiParams, User.class, listener);
	}

	/**
	 * Posts countryCode plus whatever the map holds. No session is required, and the reply is
	 * parsed as a Boolean.
	 */
	public void getVerifyCode(String countryCode, Map<String, Object> params, ResultListener<Boolean> listener) {
		ApiParams apiParams = new ApiParams("tuya.industry.house.app.get.code", "1.0", countryCode);
		apiParams.putPostData("countryCode", countryCode);
		apiParams.setSessionRequire(false);
        if (params != null && params.size() > 0) {
            Set<Entry<String, Object>> entries = params.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> entry = (Entry<String, Object>)iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                apiParams.putPostData(key, value);
            }
        }
		asyncRequest(apiParams, Boolean.class, listener);
	}

	/**
	 * newPassword and token are put before the map entries are copied, without a session.
	 */
	public void modifyPassword(String countryCode, String newPwd, String token, Map<String, Object> params, ResultListener<ResponseBean> listener) {
		ApiParams apiParams = new ApiParams("tuya.industry.house.app.admin.user.modifypassword", "1.0", countryCode);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("newPassword", newPwd);
        apiParams.putPostData("token", token);
        apiParams.setSessionRequire(false);
        if (params != null && params.size() > 0) {
			// A newPassword entry is removed from the map before copying, so only the newPwd
			// argument supplies that key. This removes the entry from the caller's own map, and a
			// map that does not allow removal would throw here.
			if (params.containsKey("newPassword")) {
				params.remove("newPassword");
			}
            Set<Entry<String, Object>> entries = params.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> entry = (Entry<String, Object>)iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                apiParams.putPostData(key, value);
            }
        }
		asyncRequest(apiParams, ResponseBean.class, listener);
	}

	/**
	 * The password is posted under password using the ApiParams default session setting. The reply
	 * is parsed as KeyBean.
	 */
	public void checkPwd(String password, ResultListener<KeyBean> listener) {
		ApiParams apiParams = new ApiParams("tuya.m.cl.user.pwd.check", "1.0");
		apiParams.putPostData("password", password);
		asyncRequest(apiParams, KeyBean.class, listener);
	}

	/**
	 * Takes a key string and posts it under key. checkPwd is the method in this class whose reply
	 * is a KeyBean.
	 */
	public void withdrawAccount(String key, ResultListener<Boolean> listener) {
		ApiParams apiParams = new ApiParams("tuya.m.cl.user.withdraw", "1.0");
        apiParams.putPostData("key", key);
        asyncRequest(apiParams, Boolean.class, listener);
	}

	public void getMessageList(ResultListener<ArrayList<MessageBean>> listener) {
		ApiParams apiParams = new ApiParams(msgListApi, "2.0");
		apiParams.setSessionRequire(true);
		// asyncArrayList is given the element type MessageBean, so the listener receives an
		// ArrayList<MessageBean> rather than a single object.
		asyncArrayList(apiParams, MessageBean.class, listener);
	}

	public void hasNewMessage(ResultListener<MessageHasNew> listener) {
		ApiParams apiParams = new ApiParams(msgNewApi, "1.0");
		apiParams.setSessionRequire(true);
		// Parses the reply as a MessageHasNew object. hasNewUserMessage calls a different API and
		// passes no reply class.
		asyncRequest(apiParams, MessageHasNew.class, listener);
	}

	public void hasNewUserMessage(ResultListener<Boolean> listener) {
		ApiParams apiParams = new ApiParams(userMsgNewApi, "1.0");
        apiParams.setSessionRequire(true);
        // Uses asyncRequestBoolean, which takes no class argument, and both calls that use it
        // expect a Boolean result.
        asyncRequestBoolean(apiParams, listener);
	}

	public void removeMessages(int msgType, String ids, String msgSrcIds, ResultListener<Boolean> listener) {
		ApiParams apiParams = new ApiParams(msgRemoveApi, "2.0");
		apiParams.setSessionRequire(true);
		apiParams.putPostData("msgType", msgType);
		// ids and msgSrcIds are each added only when they are neither null nor empty, while
		// msgType is always sent. With ids "1,2" and msgSrcIds "", only msgType and ids are
		// posted.
		if (ids != null && !ids.isEmpty()) {
			apiParams.putPostData("ids", ids);
		}
		if (msgSrcIds != null && !msgSrcIds.isEmpty()) {
			apiParams.putPostData("msgSrcIds", msgSrcIds);
		}
		asyncRequestBoolean(apiParams, listener);
	}

	public void getCommonConfigV1(ResultListener<CommonConfigBean> listener) {
		ApiParams apiParams = new ApiParams(commonConfigApi, "1.0");
		apiParams.setSessionRequire(false);
		asyncRequest(apiParams, CommonConfigBean.class, listener);
	}

	public void getThirdIntegrations(ResultListener<ArrayList<ThirdIntegrationBean>> listener) {
		// Version 4.0, and the only list reply apart from getMessageList. Each element is parsed
		// as a ThirdIntegrationBean.
		ApiParams apiParams = new ApiParams("tuya.m.third.party.info", "4.0");
		apiParams.setSessionRequire(true);
		asyncArrayList(apiParams, ThirdIntegrationBean.class, listener);
	}

	public void getAdminDetail(ResultListener<UserExBean> listener) {
		ApiParams apiParams = new ApiParams(adminDetailApi, "1.0");
		// Adds the same fixed industryType string that logoutUser and sendBindCode send.
		apiParams.putPostData("industryType", "illumination");
		apiParams.setSessionRequire(true);
		asyncRequest(apiParams, UserExBean.class, listener);
	}

	public void getUserPermissions(ResultListener<UserPermissionData> listener) {
		// Uses a literal API name, requires a session and parses the reply as UserPermissionData.
		ApiParams apiParams = new ApiParams("tuya.m.cl.user.permissions", "1.0");
		apiParams.setSessionRequire(true);
		asyncRequest(apiParams, UserPermissionData.class, listener);
	}

}
