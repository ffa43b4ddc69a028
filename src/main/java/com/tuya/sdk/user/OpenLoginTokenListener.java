package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.ILoginCallback;

// 应用客户端登录: token from the app client's uid token, then the open login
public class OpenLoginTokenListener extends LoginTokenListener {

    public OpenLoginTokenListener(UserManager userManager, ILoginCallback callback, String password, String account, String region) {
        super(userManager, callback, password, account, region);
    }

    @Override
    public void handleSuccess(BusinessResponse response, TokenBean tokenBean, String error) {
        // Base64 MD5 digest; sent as it is when the RSA step throws.
        String resultedPassword = MD5Util.md5AsBase64(password);
        boolean isEncrypted = false;
        try {
            // RSA public key from modulus and exponent, newline-separated.
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
            // False here means the open login gets the digest rather than ciphertext.
            isEncrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserManager.getBusiness(userManager).openLogin(account, region, resultedPassword, tokenBean.getToken(), isEncrypted, new LoginUserListener(this));
    }
}
