/*
 * Extends the device panel activity's React Native package list with camera plugin packages listed
 * in "camera_platform_config.json". Plugin constructors are found once per process and cached in a
 * static set, and each getPackages call creates new instances from them and appends them after the
 * parent's packages.
 */
package com.tuya.smart.panel.base.activity;

import com.facebook.react.ReactPackage;
import com.tuya.sdk.panel.base.activity.WifiDevicePanelActivity;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.xplatform.PlatformPluginManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @see WifiDevicePanelActivity#getPackages()
 *
 * 这里通过动态查找classPath并添加实例
 */
public class TYRCTSmartPanelActivity extends WifiDevicePanelActivity {
    /**
     * This static cache is separate from the one in PanelNativeHost, so camera and panel plugins
     * are cached on their own.
     */
    private static Set<Constructor<ReactPackage>> sConstructorSet = new HashSet<>();

    @Override
    public List<ReactPackage> getPackages() {
        // Packages are appended to this list in place, so the parent must return a modifiable list
        // or add will throw.
        List<ReactPackage> packages = super.getPackages();

        // When the lookup finds no classes, or none with a public no-argument constructor, the set
        // stays empty and the lookup repeats on each call.
        if (sConstructorSet.size() == 0) { // only init once
            Set<Class> pluginClassSet = PlatformPluginManager
                    .instance(
                            getApplication(),
                            "camera_platform_config.json"
                    )
                    .getRctPackageByBizType("camera");
            if (pluginClassSet.size() > 0) {
                for (Class c : pluginClassSet) {
                    try {
                        // Classes without a public no-argument constructor are logged and skipped.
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
                    // A new instance per call; a constructor that throws is logged and only that
                    // package is left out.
                    ReactPackage rctPackage = componentConstructor.newInstance();
                    packages.add(rctPackage);
                } catch (InstantiationException e) {
                    L.e("getPackages", e.getMessage());
                } catch (IllegalAccessException e) {
                    L.e("getPackages", e.getMessage());
                } catch (InvocationTargetException e) {
                    L.e("getPackages", e.getMessage());
                }
            }
        }

        return packages;
    }

}
