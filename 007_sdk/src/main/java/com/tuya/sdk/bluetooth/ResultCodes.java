/*
 * Holds ten int constants with the values 256 to 265; each one's name carries its own value.
 */
package com.tuya.sdk.bluetooth;

/**
 * Callers compare these values against codes they receive, so changing a value here changes which
 * code is matched.
 */
public class ResultCodes {

    public static final int ERROR_CODE_256 = 256;

    public static final int ERROR_CODE_257 = 257;

    public static final int ERROR_CODE_258 = 258;

    public static final int ERROR_CODE_259 = 259;

    public static final int ERROR_CODE_260 = 260;

    public static final int ERROR_CODE_261 = 261;

    public static final int ERROR_CODE_262 = 262;

    public static final int ERROR_CODE_263 = 263;

    public static final int ERROR_CODE_264 = 264;

    public static final int ERROR_CODE_265 = 265;

}
