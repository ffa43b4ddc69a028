/*
 * Keeps one process-wide AppCore, built from the SDK's application object when the nested Holder
 * class is first loaded; getApp returns that shared instance.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.TuyaSdk;

public class AppHolder {
    public AppCore appCore = new AppCore(TuyaSdk.getApplication());

    public static class Holder {
        public static final AppHolder INSTANCE = new AppHolder();

        public static AppHolder getInstance() {
            return INSTANCE;
        }
    }

    public AppHolder() {
    }

    public static AppCore getApp() {
        return Holder.getInstance().appCore;
    }
}
