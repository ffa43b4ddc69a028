/*
 * Configures the React Native host that runs a device panel. A NativeHostBuilder decides whether
 * developer support is on and where the JS bundle is loaded from. The caller's packages are merged
 * with the core package and with plugin packages found for the "panel" business type.
 * createReactInstanceManager builds the instance manager from these parts and starts it in the
 * resumed state. Plugin constructors are looked up once per process and kept in a static set, but
 * new package instances are made each time the list is built. Outside developer mode, a native
 * module exception is logged with device details, shows a toast and closes the current activity.
 */
package com.tuya.smart.android.panel.reactnative.nativehost;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.tuya.sdk.panel.common.utils.AppUtils;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.panel.base.utils.PanelActivityParameterUtil;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.xplatform.PlatformPluginManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PanelNativeHost extends ReactNativeHost {

    /**
     * Read on each call, so changes made to the builder after construction still take effect.
     */
    private NativeHostBuilder mBuilder;

    /**
     * May be null or empty; getPackages then adds only the core and plugin packages.
     */
    private List<ReactPackage> mPackages;
    /**
     * Static, so it is shared by every host in the process and filled by the first getPackages
     * call that finds plugin classes.
     */
    private static Set<Constructor<ReactPackage>> sConstructorSet = new HashSet<>();

    public PanelNativeHost(Activity context, NativeHostBuilder builder, List<ReactPackage> packages) {
        // Only the Application is handed on, and the activity itself is not stored in any field.
        super(context.getApplication());
        mBuilder = builder;
        mPackages = packages;
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return mBuilder.isDebug();
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // A fresh list on every call, in order: caller packages, then MainReactPackage, then
        // plugin packages.
        List<ReactPackage> packageList = new ArrayList<>();
        if (null != mPackages && !mPackages.isEmpty()) {
            packageList.addAll(mPackages);
        }
        packageList.add(new MainReactPackage());
        // If the lookup yields no usable constructor, the set stays empty and the lookup runs
        // again on the next call.
        if (sConstructorSet.size() == 0) { // only init once
            Set<Class> pluginClassSet = PlatformPluginManager
                    .instance(
                            getApplication(),
                            "rn_platform_config.json"
                    )
                    .getRctPackageByBizType("panel");
            if (pluginClassSet.size() > 0) {
                for (Class c : pluginClassSet) {
                    try {
                        // Requires a public no-argument constructor; a class without one is logged
                        // and skipped.
                        Constructor<ReactPackage> constructor = c.getConstructor();
                        sConstructorSet.add(constructor);
                    } catch (NoSuchMethodException e) {
                        L.e("getPackages", e.getMessage());
                    }
                }
            }
        }
        if (sConstructorSet.size() > 0) {
            for (Constructor<ReactPackage> componentConstructor : sConstructorSet) {
                try {
                    // A failing constructor is logged and left out, so one broken plugin does not
                    // stop the other packages from loading.
                    ReactPackage rctPackage = componentConstructor.newInstance();
                    packageList.add(rctPackage);
                } catch (InstantiationException e) {
                    L.e("getPackages", e.getMessage());
                } catch (IllegalAccessException e) {
                    L.e("getPackages", e.getMessage());
                } catch (InvocationTargetException e) {
                    L.e("getPackages", e.getMessage());
                }
            }
        }
        return packageList;
    }

    @Override
    protected ReactInstanceManager createReactInstanceManager() {
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setJSMainModulePath(getJSMainModuleName())
                .setUseDeveloperSupport(getUseDeveloperSupport())
                .setRedBoxHandler(getRedBoxHandler())
                .setJavaScriptExecutorFactory(getJavaScriptExecutorFactory())
                .setUIImplementationProvider(getUIImplementationProvider())
                .setInitialLifecycleState(getInitialState());
        // The crash handler is installed only when developer support is off; in debug mode the
        // default developer handling stays in place.
        if (!getUseDeveloperSupport()) {
            builder.setNativeModuleCallExceptionHandler(getNativeModuleCallExceptionHandler());
        }

        // Calls getPackages, so plugin packages are created anew for each instance manager that is
        // built.
        for (ReactPackage reactPackage : getPackages()) {
            builder.addPackage(reactPackage);
        }

        // A non-null bundle file path takes priority; otherwise the bundle asset name must be
        // non-null or the assertion throws.
        String jsBundleFile = getJSBundleFile();
        if (jsBundleFile != null) {
            builder.setJSBundleFile(jsBundleFile);
        } else {
            builder.setBundleAssetName(Assertions.assertNotNull(getBundleAssetName()));
        }

        return builder.build();
    }

    /**
     * Public and not final, so a subclass can choose a different starting lifecycle state.
     */
    public LifecycleState getInitialState() {
        return LifecycleState.RESUMED;
    }

    private NativeModuleCallExceptionHandler getNativeModuleCallExceptionHandler() {
        return new NativeModuleCallExceptionHandler() {
            @Override
            public void handleException(final Exception e) {
                // With no current context or activity the exception is dropped without being
                // logged.
                final ReactContext context = getReactInstanceManager().getCurrentReactContext();
                if (context != null) {
                    final Activity activity = context.getCurrentActivity();
                    if (activity != null) {
                        String mDeviceId = PanelActivityParameterUtil.getDeviceId(activity);
                        // The handler acts only when the activity has a device id and that device
                        // is known to the data instance; in any other case nothing happens.
                        if (mDeviceId != null && null != TuyaHomeSdk.getDataInstance().getDeviceBean(mDeviceId)) {
                            DeviceBean bean = TuyaHomeSdk.getDataInstance().getDeviceBean(mDeviceId);
                            String pid = bean.getProductId();
                            String appRnVersion = bean.getAppRnVersion();
                            // The report lists phone model, app version, panel RN version, device
                            // id, product id, exception class and full stack trace.
                            String errorString = "\n phoneModel: " + Build.MODEL
                                    + "\n appVersion: " + AppUtils.getVersionName(context)
                                    + "\n appRnVersion: " + appRnVersion
                                    + "\n deviceId: " + mDeviceId
                                    + "\n pid: " + pid
                                    + "\n type: " + e.getClass().toString()
                                    + "\n stack: " + getExceptionStack(e);
                            L.e("NativeModuleCallException", errorString);
                            // The toast is posted to the UI thread because the handler may run on
                            // another thread, while finish is called directly right after it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.ty_device_crash_tips), Toast.LENGTH_LONG).show();
                                }
                            });
                            activity.finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * Prints the stack trace into an in-memory writer and returns it as text; if that fails, the
     * failure's message is returned instead.
     */
    private String getExceptionStack(Throwable e) {
        String errorString;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorString = sw.toString();
            pw.close();
            sw.close();
        } catch (Exception e2) {
            errorString = e2.getMessage();
        }
        return errorString;
    }

    @Override
    protected String getJSMainModuleName() {
        // Module path passed to the builder as the JS main module.
        return "index";
    }

    @Nullable
    @Override
    protected String getJSBundleFile() {
        String mUiPath = mBuilder.getUIPath();
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the base host's bundle
        // file; if that is null, createReactInstanceManager uses the bundle asset name.
        if (TextUtils.isEmpty(mUiPath)) {
            return super.getJSBundleFile();
        }
        // With a UI path set, the bundle file is the path TYRCTFileUtil.RNUIMainPath derives from
        // it.
        return TYRCTFileUtil.RNUIMainPath(mUiPath);
    }
}
