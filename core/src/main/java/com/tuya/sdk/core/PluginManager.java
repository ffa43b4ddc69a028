package com.tuya.sdk.core;

import android.app.Application;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.components.annotation.TuyaComponentsService;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds one instance of each plugin under the interface it serves: the one its
 * {@link TuyaComponentsService} annotation names, or, without the annotation, each interface it
 * implements.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    private static final Map<Class<?>, AbstractComponentService> SERVICES = new LinkedHashMap<>();
    private static final Set<AbstractComponentService> STARTED = new HashSet<>();
    private static Application sApplication;

    /**
     * Null when no plugin is registered under that class.
     */
    public static <T> T service(Class<T> service) {
        AbstractComponentService plugin = SERVICES.get(service);
        return plugin == null ? null : service.cast(plugin);
    }

    /**
     * Creates and registers the plugins with the given class names, then initialises each one
     * after the plugins it depends on. A name whose class is not in the build is skipped.
     */
    public static synchronized void registerAll(Application application, String... classNames) {
        // Kept for start(): every plugin's init gets the application of the latest registerAll.
        sApplication = application;
        for (String name : classNames) {
            try {
                Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
                // Lets a plugin keep its no-argument constructor private. A class without one is
                // logged and skipped like any other creation failure.
                constructor.setAccessible(true);
                register((AbstractComponentService) constructor.newInstance());
            } catch (ClassNotFoundException e) {
                L.w(TAG, "plugin not in this build: " + name);
            } catch (ReflectiveOperationException e) {
                L.e(TAG, "plugin " + name + " could not be created: " + e);
            }
        }
        // Iterates a copy, so changes to SERVICES made during an init do not break the loop. A
        // plugin registered under several interfaces shows up once per interface here; STARTED
        // makes it start once.
        for (AbstractComponentService plugin : SERVICES.values().toArray(new AbstractComponentService[0])) {
            start(plugin, new HashSet<AbstractComponentService>());
        }
    }

    private static void register(AbstractComponentService plugin) {
        TuyaComponentsService annotation = plugin.getClass().getAnnotation(TuyaComponentsService.class);
        if (annotation != null) {
            // The annotation wins: the plugin is registered under that one class only, not under
            // the interfaces it implements.
            SERVICES.put(annotation.value(), plugin);
            return;
        }
        for (Class<?> type : plugin.getClass().getInterfaces()) {
            // A later plugin for the same interface replaces the earlier one.
            SERVICES.put(type, plugin);
        }
    }

    private static void start(AbstractComponentService plugin, Set<AbstractComponentService> path) {
        // path holds the plugins being started in this chain. A plugin met again on it is part of
        // a dependency cycle and is skipped, so in a cycle the plugin reached last initialises
        // before the one that depends on it.
        if (STARTED.contains(plugin) || !path.add(plugin)) {
            return;
        }
        // Clearing first means a repeated dependencies() call does not pile up duplicate entries.
        plugin.getDependencies().clear();
        plugin.dependencies();
        for (Class<?> dependency : plugin.getDependencies()) {
            AbstractComponentService other = SERVICES.get(dependency);
            if (other != null) {
                start(other, path);
            }
        }
        plugin.init(sApplication);
        // Marked only after init has returned. If init throws, the plugin stays unstarted and a
        // later registerAll tries it again.
        STARTED.add(plugin);
    }
}
