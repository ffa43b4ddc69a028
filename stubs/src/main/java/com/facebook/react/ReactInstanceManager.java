/* Stand-in for React Native's runtime, which can't run here (its JavaScript engine is native): only the members that this project calls. */
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the React context with the native modules of every package. The script itself is not run:
 * the bundle file is only checked to be there, as React Native would need it to be.
 */
public class ReactInstanceManager {
    private final ReactInstanceManagerBuilder mBuilder;
    private ReactContext mCurrentReactContext;
    private Activity mCurrentActivity;

    ReactInstanceManager(ReactInstanceManagerBuilder builder) {
        mBuilder = builder;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public String getJSBundleFile() {
        return mBuilder.mJSBundleFile;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mCurrentReactContext != null;
    }

    /**
     * Runs on the calling thread and throws from it; React Native creates the context in the
     * background.
     */
    public void createReactContextInBackground() {
        String bundle = mBuilder.mJSBundleFile;
        if (bundle != null && !new File(bundle).isFile()) {
            throw new RuntimeException("Unable to load script from file " + bundle);
        }
        ReactApplicationContext context = new ReactApplicationContext(mBuilder.mApplication);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mBuilder.mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithInstance(modules, mBuilder.mNativeModuleCallExceptionHandler);
        mCurrentReactContext = context;
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }

    public void destroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.destroy();
            mCurrentReactContext = null;
        }
    }
}
