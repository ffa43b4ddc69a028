package com.tuya.sdk.lighting_sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限注解类，包含需要控制的tag、权限key以及动作
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IdentityBinding {
    /**
     * @return 需要赋值的ID，用户区分VIEW，view在控制的时候使用
     */
    String tag();

    /**
     * 权限列表的key，用户区分权限列表中的key
     */
    String key();

    /**
     * 权限的动作参数，默认为空
     */
    String action() default "";

}
