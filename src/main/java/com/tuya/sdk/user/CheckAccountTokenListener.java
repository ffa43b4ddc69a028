/*
 * Handles the token reply that comes before a password check: on success it hashes the password,
 * tries to RSA-encrypt the digest with the token's key, and sends checkPassword with the token and
 * a CheckAccountResultListener that reports back through this object's callback. On failure the
 * callback gets the response's error code and message.
 */
package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ICheckAccountCallback;

public class CheckAccountTokenListener implements Business.ResultListener<TokenBean> {

    public final UserManager userManager;
    /**
     * Shared with CheckAccountResultListener, and a null value means no result is reported at
     * either stage.
     */
    public final ICheckAccountCallback callback;
    public final String password;

    public CheckAccountTokenListener(UserManager userManager, ICheckAccountCallback callback, String password) {
        this.userManager = userManager;
        this.callback = callback;
        this.password = password;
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
            // The key text is the token's public key and its exponent joined by a newline.
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
            // Reached only when encryption succeeded; otherwise the unencrypted digest is sent
            // with the flag false.
            isEncrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserManager.getBusiness(userManager)
                .checkPassword(
                        resultedPassword,
                        tokenBean.getToken(),
                        isEncrypted,
                        new CheckAccountResultListener(this)
                );
    }
}
