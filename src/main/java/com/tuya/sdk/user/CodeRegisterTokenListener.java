/*
 * Handles the token reply that comes before a username registration: on success it hashes the
 * password, tries to RSA-encrypt the digest with the token's key, and calls registerWithUsername
 * with the stored account, region, the two extra strings and the token. It wraps this object in a
 * CodeRegisterUserListener for the reply. On failure the callback gets the response's error code
 * and message, and no registration is sent.
 */
package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IRegisterCallback;

public class CodeRegisterTokenListener implements Business.ResultListener<TokenBean> {

    public final UserManager userManager;
    public final IRegisterCallback callback;
    public final String password;
    public final String account;
    public final String region;
    /**
     * Passed through unchanged: extra goes right after the region and extraValue right after the
     * token in the registration call.
     */
    public final String extra;
    public final String extraValue;

    public CodeRegisterTokenListener(UserManager userManager, IRegisterCallback callback,
                              String password, String account, String region, String extra,
                              String extraValue) {
        this.userManager = userManager;
        this.callback = callback;
        this.password = password;
        this.account = account;
        this.region = region;
        this.extra = extra;
        this.extraValue = extraValue;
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
        // Only the digest is sent; the raw password is read here and nowhere else.
        String resultedPassword = MD5Util.md5AsBase64(password);
        boolean isEncrypted = false;
        try {
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
            // Set after encrypt returns, so if key building or encryption throws, the digest is
            // sent unencrypted with the flag false.
            isEncrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserManager.getBusiness(userManager).registerWithUsername(
                account,
                region,
                extra,
                resultedPassword,
                tokenBean.getToken(),
                extraValue,
                isEncrypted,
                new CodeRegisterUserListener(this)
        );
    }
}
