package com.tuya.sdk.user.bean;

import java.io.Serializable;

/**
 * Answer of the password change.
 */
public class ResponseBean implements Serializable {
}
