/*
 * Registers this panel's native modules with React Native: createNativeModules returns a
 * TYRCTPanelManager and a TYRCTPublicManager bound to the given context, and createViewManagers
 * adds no native views.
 */
package com.tuya.smart.panel.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tuya.smart.android.panel.reactnative.manager.TYRCTPanelManager;
import com.tuya.smart.android.panel.reactnative.manager.TYRCTPublicManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 这个类会被RN加载到
 */

public class TYRCTPanelReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // A new list and new module instances on each call, so every React context gets its own
        // modules.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new TYRCTPanelManager(reactApplicationContext));
        modules.add(new TYRCTPublicManager(reactApplicationContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // The returned list is immutable.
        return Collections.emptyList();
    }
}
