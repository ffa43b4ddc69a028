package com.tuya.smart.security.jni;

import android.content.Context;

/**
 * The entry points of the native security library (libjnimain), which this project does not
 * ship: while it is absent, each call throws UnsatisfiedLinkError.
 */
class SecureNativeApi {
    /**
     * The class is package-private, so only code in this package can reach these native calls.
     */
    static native Object doCommandNative(Context context, int cmd, byte[] str1, byte[] str2, boolean obtainOn, boolean writeEnable);

    static native byte[] encryptPostData(String str, byte[] bytes);

    static native byte[] getEncryptoKey(String str, String str1);

    static native String getChKey(Context context, byte[] bytes);
}
