/*
 * Handles the token reply that opens a username login: on success it hashes the password, tries to
 * RSA-encrypt the digest with the key from the token, and sends the login request with an
 * AltLoginUserListener wrapping this object as its listener. On failure the caller's callback gets
 * the response's error code and message, and nothing is sent. The constructor fields are kept so
 * the second-stage listener can reach the same callback.
 */
package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ILoginCallback;

public class AltLoginTokenListener implements Business.ResultListener<TokenBean> {

    public final UserManager userManager;
    /**
     * May be null, and then no outcome, success or error, is reported to anyone.
     */
    public final ILoginCallback callback;
    public final String password;
    public final String account;
    public final String region;

    public AltLoginTokenListener(UserManager userManager, ILoginCallback callback, String password, String account, String region) {
        this.userManager = userManager;
        this.callback = callback;
        this.password = password;
        this.account = account;
        this.region = region;
    }

    @Override
    public void onSuccess(BusinessResponse response, TokenBean result, String error) {
        handleSuccess(response, result, error);
    }

    @Override
    public void onFailure(BusinessResponse response, TokenBean result, String error) {
        handleError(response, result, error);
    }

    public void handleError(BusinessResponse response, TokenBean result, String error) {
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMsg());
        }
    }

    public void handleSuccess(BusinessResponse response, TokenBean tokenBean, String error) {
        String resultedPassword = MD5Util.md5AsBase64(password);
        boolean isEncrypted = false;
        try {
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
            // Set only after encrypt returns, so a failure in key building or encryption sends the
            // plain digest with the flag false instead of stopping the login.
            isEncrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserManager.getBusiness(userManager).loginWithUsernamePassword(
                account,
                region,
                resultedPassword,
                tokenBean.getToken(),
                isEncrypted,
                new AltLoginUserListener(this)
        );
    }
}
