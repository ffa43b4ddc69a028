/*
 * Exposes native security routines through static methods and uses an atomic flag so the two
 * shared libraries load only once, before doCommandNative or getChKey reach native code. The first
 * context passed to doCommandNative is stored as shared state, and readAsset later uses it to open
 * packaged assets, so that call has to come first. Registered check listeners live in a shared
 * list, and checkStatus turns an integer code into a status and passes it to each of them.
 */
package com.tuya.smart.security.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import com.tuya.smart.security.callback.ICheckCallback;
import com.tuya.smart.security.load.TuyaLibraryLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class JNICLibrary {
    public static AtomicBoolean load = new AtomicBoolean(false);

    public static Context mContext = null;

    /**
     * Duplicates are allowed, so a listener added twice is notified twice, and removeCheckCallback
     * drops only one occurrence.
     */
    public static ArrayList<ICheckCallback> checkCallbacks = new ArrayList<>();

    /**
     * 只能执行 doCommandNative 相关 native 方法
     *
     * @param context context
     */

    public static Object doCommandNative(Context context, int cmd, byte[] str1, byte[] str2, boolean obtainOn, boolean writeEnable) {
        synchronized (JNICLibrary.class) {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            // Only the first context is kept; later calls that pass a different context do not
            // replace it.
            if (mContext == null) {
                mContext = context;
            }

            // compareAndSet succeeds for only one caller, so c++_shared and then jnimain are
            // loaded a single time, in that order.
            if (load.compareAndSet(false, true)) {
                TuyaLibraryLoader.securityLoadLibrary("c++_shared");
                TuyaLibraryLoader.securityLoadLibrary("jnimain");
            }
        }

        return SecureNativeApi.doCommandNative(context, cmd, str1, str2, obtainOn, writeEnable);
    }

    public static byte[] encryptPostData(String str, byte[] bytes) {
        return SecureNativeApi.encryptPostData(str, bytes);
    }

    public static byte[] getEncryptoKey(String str, String str1) {
        return SecureNativeApi.getEncryptoKey(str, str1);
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getChKey(Context context, byte[] bytes) {
        // Performs the same one-time load as doCommandNative, but outside the lock and without
        // storing the context.
        if (load.compareAndSet(false, true)) {
            TuyaLibraryLoader.securityLoadLibrary("c++_shared");
            TuyaLibraryLoader.securityLoadLibrary("jnimain");
        }
        return SecureNativeApi.getChKey(context, bytes);
    }

    public static void addCheckCallback(ICheckCallback checkCallback) {
        checkCallbacks.add(checkCallback);
    }

    public static void removeCheckCallback(ICheckCallback checkCallback) {
        checkCallbacks.remove(checkCallback);
    }

    /**
     * If openFd fails, the result is null; a failure after allocation returns the zero-filled
     * array sized to the asset.
     */
    public static byte[] readAsset(String assetName) {
        byte[] buffer = null;
        AssetManager mgr = mContext.getAssets();
        AssetFileDescriptor fd = null;
        InputStream in = null;
        BufferedInputStream bin = null;
        try {
            fd = mgr.openFd(assetName);
            if (Build.VERSION.SDK_INT >= 3) {
                in = fd.createInputStream();
            }
            buffer = new byte[(int) fd.getLength()];
            bin = new BufferedInputStream(in);
            bin.read(buffer, 0, (int) fd.getLength());
        } catch (IOException e4) {
            e4.printStackTrace();
        } finally {
            try {
                if (fd != null) {
                    fd.close();
                }
                if (in != null) {
                    in.close();
                }
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException e5) {
                e5.printStackTrace();
            }
        }
        return buffer;
    }



    /**
     * Each listener receives the mapped status in registration order; with no listeners, nothing
     * happens.
     */
    public static void checkStatus(int code) {
        for (ICheckCallback checkCallback : checkCallbacks) {
            checkCallback.onCheck(ICheckCallback.CheckStatus.getCheckStatus(code));
        }
    }


}
