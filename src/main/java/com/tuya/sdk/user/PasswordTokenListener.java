package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.ResponseBean;
import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.Map;

// admin password change: login token first, then the new password goes encrypted with the token
public class PasswordTokenListener implements Business.ResultListener<TokenBean> {

    public final UserManager userManager;
    public final IResultCallback callback;
    public final String password;
    public final String region;
    public final Map<String, Object> params;

    public PasswordTokenListener(UserManager userManager, IResultCallback callback, String password, String region, Map<String, Object> params) {
        this.userManager = userManager;
        this.callback = callback;
        this.password = password;
        this.region = region;
        this.params = params;
    }

    @Override
    public void onSuccess(BusinessResponse response, TokenBean tokenBean, String error) {
        // The Base64 MD5 digest is encrypted with the RSA key from the token answer, whose modulus
        // and exponent are joined by a newline.
        String resultedPassword = MD5Util.md5AsBase64(password);
        try {
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // params goes through unchanged with the token and the new password.
        UserManager.getBusiness(userManager).modifyPassword(region, resultedPassword, tokenBean.getToken(), params, new Business.ResultListener<ResponseBean>() {
            @Override
            public void onSuccess(BusinessResponse response, ResponseBean result, String api) {
                // A null callback is allowed; results are then dropped.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(BusinessResponse response, ResponseBean result, String api) {
                // A failed change is reported like a failed token request, through
                // callback.onError with the response's code and message.
                PasswordTokenListener.this.onFailure(response, null, api);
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
