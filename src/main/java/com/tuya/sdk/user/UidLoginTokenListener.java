package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.interior.bean.UserRespBean;

/**
 * Login with a uid and password that answers with the full user response; flag goes unchanged to
 * loginWithUidResp.
 */
public class UidLoginTokenListener implements Business.ResultListener<TokenBean> {

    public final UserManager userManager;
    public final IUidLoginCallback callback;
    public final String password;
    public final String account;
    public final String region;
    public final boolean flag;

    public UidLoginTokenListener(UserManager userManager, IUidLoginCallback callback, String password, String account, String region, boolean flag) {
        this.userManager = userManager;
        this.callback = callback;
        this.password = password;
        this.account = account;
        this.region = region;
        this.flag = flag;
    }

    @Override
    public void onSuccess(BusinessResponse response, TokenBean tokenBean, String error) {
        // Base64 MD5 digest, replaced by its RSA ciphertext when the key from the token answer
        // (modulus, newline, exponent) works.
        String resultedPassword = MD5Util.md5AsBase64(password);
        boolean isEncrypted = false;
        try {
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
            // Only reached on success, so isEncrypted matches the form of resultedPassword.
            isEncrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserManager.getBusiness(userManager).loginWithUidResp(account, region, resultedPassword, tokenBean.getToken(), isEncrypted, flag, new Business.ResultListener<UserRespBean>() {
            @Override
            public void onSuccess(BusinessResponse response, UserRespBean user, String api) {
                // Runs before the caller's callback is told of the login.
                LoginModel.onLoginSuccess(user);
                if (callback != null) {
                    callback.onSuccess(user);
                }
            }

            @Override
            public void onFailure(BusinessResponse response, UserRespBean user, String api) {
                // Login failures end up in the same onError path as a failed token request.
                UidLoginTokenListener.this.onFailure(response, null, api);
            }
        });
    }

    @Override
    public void onFailure(BusinessResponse response, TokenBean result, String error) {
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMsg());
        }
    }
}
