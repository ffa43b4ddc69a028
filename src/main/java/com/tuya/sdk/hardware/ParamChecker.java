package com.tuya.sdk.hardware;

import android.text.TextUtils;

/**
 * Parameter checks of the activators.
 */
final class ParamChecker {
    private ParamChecker() {
    }

    /**
     * True for null as well as for the empty string.
     */
    static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}
