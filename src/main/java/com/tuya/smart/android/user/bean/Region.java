package com.tuya.smart.android.user.bean;

import java.io.Serializable;

/**
 * Cloud answer handed to the caller as it comes.
 */
public class Region implements Serializable {
}
