package com.tuya.sdk.user;

import com.tuya.sdk.user.bean.TokenBean;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.common.utils.RSAUtil;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IRegisterCallback;

// register with email and password
public class RegisterTokenSimpleListener extends RegisterTokenListener {

    public RegisterTokenSimpleListener(UserManager userManager, IRegisterCallback callback, String password, String account, String region) {
        super(userManager, callback, password, account, region);
    }

    @Override
    public void handleSuccess(BusinessResponse response, TokenBean tokenBean, String error) {
        // Base64 MD5 digest, kept as the password if the RSA step throws.
        String resultedPassword = MD5Util.md5AsBase64(password);
        boolean isEncrypted = false;
        try {
            // The key comes from modulus and exponent joined by a newline.
            RSAUtil.generateRSAPublicKey("", tokenBean.getPublicKey() + "\n" + tokenBean.getExponent());
            resultedPassword = RSAUtil.encrypt("RSA/ECB/PKCS1Padding", resultedPassword);
            // Only reached on success, so the flag matches the form the password is in.
            isEncrypted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserManager.getBusiness(userManager).registerWithEmail(account, region, resultedPassword, tokenBean.getToken(), isEncrypted, new RegisterUserListener(this));
    }
}
