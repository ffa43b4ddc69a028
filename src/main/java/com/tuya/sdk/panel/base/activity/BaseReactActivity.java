/*
 * Subclasses provide the component name, the debug flag and the packages. onCreate builds a
 * PanelNativeHost from these and the intent's "uiPath", then mounts the component in a
 * ReactRootView. Resume, pause and destroy reach the React instance only when that host exists, so
 * an activity finished during onCreate skips them.
 */
package com.tuya.sdk.panel.base.activity;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.tuya.smart.android.panel.reactnative.nativehost.NativeHostBuilder;
import com.tuya.smart.android.panel.reactnative.nativehost.PanelNativeHost;

import java.util.List;

/**
 * Hosts one panel script: builds its own React host (the panel package of the intent's "uiPath",
 * and this activity's packages), starts the main component with the launch options, and passes the
 * activity's lifecycle on to React.
 */
public abstract class BaseReactActivity extends Activity {
    private PanelNativeHost mReactNativeHost;
    private ReactRootView mReactRootView;

    protected abstract String getMainComponentName();

    protected abstract boolean getUseDeveloperSupport();

    public abstract List<ReactPackage> getPackages();

    protected Bundle getLaunchOptions() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that found its parameters missing has already called finish().
        if (isFinishing()) {
            return;
        }
        NativeHostBuilder builder = new NativeHostBuilder();
        // A missing extra gives null here.
        builder.setUIPath(getIntent().getStringExtra("uiPath"));
        builder.setDebug(getUseDeveloperSupport());
        mReactNativeHost = new PanelNativeHost(this, builder, getPackages());
        mReactRootView = new ReactRootView(this);
        // getReactInstanceManager is read only after mReactNativeHost has been assigned.
        // getLaunchOptions returns null unless a subclass overrides it.
        mReactRootView.startReactApplication(getReactInstanceManager(), getMainComponentName(), getLaunchOptions());
        setContentView(mReactRootView);
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactNativeHost == null ? null : mReactNativeHost.getReactInstanceManager();
    }

    public ReactRootView getReactRootView() {
        return mReactRootView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReactNativeHost != null) {
            getReactInstanceManager().onHostResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReactNativeHost != null) {
            getReactInstanceManager().onHostPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The order is: unmount the root view, tell the instance manager the host is destroyed,
        // then clear the native host.
        if (mReactNativeHost != null) {
            mReactRootView.unmountReactApplication();
            getReactInstanceManager().onHostDestroy(this);
            mReactNativeHost.clear();
        }
    }
}
