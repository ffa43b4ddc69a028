/*
 * Holds the charset name UTF-8 as one shared string constant.
 */
package com.tuya.sdk.hardware;

public class CharsetConfig {

    public static final String CHARSET_NAME = "UTF-8";
}
