package com.tuya.smart.components.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class with the interface that PluginManager hands it out under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TuyaComponentsService {
    /**
     * RUNTIME retention keeps this readable by reflection.
     */
    Class<?> value();
}
