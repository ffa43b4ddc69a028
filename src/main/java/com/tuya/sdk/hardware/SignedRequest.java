/*
 * Builds the signed request body, signs its data with the inherited secret and command, and
 * prefixes the data with the secret and signature bytes before handing the request on.
 */
package com.tuya.sdk.hardware;

import android.text.TextUtils;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;
import com.tuya.smart.android.common.utils.ByteUtils;

public class SignedRequest extends LocalBaseRequest {
    public SignedRequest(LocalCommandBuilder builder) {
        super(builder);
    }

    @Override
    public void execute(RequestCallback<HRequest> callback) {
        // 请求消息体
        HRequest request = LocalRequestUtils.createSignedRequest(getRequestKey(), command);
        // 计算签名
        String sign = LocalRequestUtils.sign(secret, new String(request.getData()), command);
        // isEmpty is true for both null and empty text, so either one yields error 11005 and no
        // request is delivered.
        if (TextUtils.isEmpty(sign)) {
            if (callback != null) {
                callback.onError("11005", "SIGNTURE NOT EQUALS");
            }
            return;
        }

        // 拼接数据
        byte[] realData = ByteUtils.contact(secret.getBytes(), sign.getBytes(), request.getData());
        request.setData(realData);

        // 回调结果
        if (callback != null) {
            callback.onSuccess(request);
        }
    }
}
