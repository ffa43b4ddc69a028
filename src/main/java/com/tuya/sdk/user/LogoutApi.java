/*
 * Declares the single logout operation that LoginModel implements.
 */
package com.tuya.sdk.user;

import com.tuya.smart.android.user.api.ILogoutCallback;

public interface LogoutApi {

    /**
     * 注销
     */
    void logout(ILogoutCallback iLogoutCallback);
}
