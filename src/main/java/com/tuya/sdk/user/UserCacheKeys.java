/*
 * Declares three public static string constants used as shared cache names and keys.
 */
package com.tuya.sdk.user;

public class UserCacheKeys {

    public static final String SP_NAME = "TUYA_USER";
    public static final String USER_INFO_KEY = "user_info";
    public static final String USER_INFO_PREF_KEY = "tuya_user_info";

}
