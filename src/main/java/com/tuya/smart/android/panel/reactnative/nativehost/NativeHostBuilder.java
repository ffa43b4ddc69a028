/*
 * Holds the two settings PanelNativeHost reads: the debug flag that turns on developer support,
 * and the UI path that chooses the JS bundle file.
 */
package com.tuya.smart.android.panel.reactnative.nativehost;

public class NativeHostBuilder {
    /**
     * A null or empty path makes the host use its default bundle lookup.
     */
    private String mUIPath;
    private boolean mDebug;

    public void setUIPath(String uiPath) {
        this.mUIPath = uiPath;
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public String getUIPath() {
        return mUIPath;
    }

    public boolean isDebug() {
        return mDebug;
    }
}
