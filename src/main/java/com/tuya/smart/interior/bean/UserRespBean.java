package com.tuya.smart.interior.bean;

import com.tuya.smart.android.user.bean.User;

/**
 * The user answered by the uid login that may create a group.
 */
public class UserRespBean extends User {
}
