package com.tuya.sdk.user;

import com.tuya.smart.android.user.api.ICheckAccountCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IValidateCallback;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Contract for account operations; every method reports its outcome through the supplied callback
 * rather than a return value.
 */
public interface AccountService {

    /**
     * 根据手机号和邮箱来获取验证码
     */
    void getValidateCode(final String countryCode, final String username, final IValidateCallback callback);

    /**
     * 根据手机号和邮箱来登录账户
     */
    void login(String countryCode, String username, final String passwd, final ILoginCallback callback);

    /**
     * 检测手机号是否已经注册
     *
     * @param countryCode 国家编号
     * @param phone       手机号
     * @param callback    校验结果回调
     */
    void checkAccount(String countryCode, String phone, String countryName, ICheckAccountCallback callback);

    /**
     * update the time zone ID of the local device
     * @param timezoneId which format like "Asia/Shanghai"
     */
    void updateTimeZone(String timezoneId, IResultCallback callback);
}
