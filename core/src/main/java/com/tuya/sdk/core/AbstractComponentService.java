package com.tuya.sdk.core;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every plugin. PluginManager asks each plugin for its dependencies, initialises those
 * first and then calls init once.
 */
public abstract class AbstractComponentService {

    /**
     * Filled by dependsOn, which subclasses call from dependencies(). PluginManager clears it
     * before each call, so it holds only what the latest call declared.
     */
    private final List<Class<?>> mDependencies = new ArrayList<>();

    public abstract void init(Application application);

    public abstract void dependencies();

    /**
     * Call from dependencies(). A class that no registered plugin serves is ignored when plugins
     * start.
     */
    protected void dependsOn(Class<?> service) {
        mDependencies.add(service);
    }

    List<Class<?>> getDependencies() {
        return mDependencies;
    }

    public void onDestroy() {
    }
}
