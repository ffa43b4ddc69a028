/*
 * Applies permission rules to views from IdentityBinding annotations. bindAnnotatedFields reads
 * each annotated field of a class and passes its tag, key and action to applyIdentityAction. If
 * LightingPermissionManager's cache is not ready, the request is queued there as a PermissionItem.
 * Otherwise, when the key is not permitted, the view is hidden or disabled according to the action
 * type mapped to the key.
 */
package com.tuya.sdk.lighting_sdk;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.lighting.sdk.identity.IdentityActionType;

import java.lang.reflect.Field;

/**
 * 控制View显示与隐藏 /可点与禁点的工具类
 */

public class IdentityViewBinder {
    public static final String TAG = "Ooooo00";

    /**
     * 在Activity显示前调用此方法，根据注解控制权限动作
     *
     * @param clazz    构建的参数表示从哪个类中寻找注解的Field
     * @param activity 使用其ROOTVIEW查找需要控制的View
     */
    public static void bindActivity(@NonNull Class<?> clazz, @NonNull Activity activity) {

        bindAnnotatedFields(clazz, activity.getWindow().getDecorView(), false);

    }

    /**
     * 在Fragment显示前调用此方法，根据注解控制权限动作
     *
     * @param clazz 构建的参数表示从哪个类中寻找注解的Field
     * @param view  使用此ROOTVIEW查找需要控制的View
     */
    public static void bindView(@NonNull Class<?> clazz, @NonNull View view) {

        bindAnnotatedFields(clazz, view, false);

    }

    /**
     * Unlike bindView, this controls the given view itself rather than a child found by tag.
     */
    public static void bindRootView(@NonNull Class<?> clazz, @NonNull View view) {

        bindAnnotatedFields(clazz, view, true);

    }

    /**
     * 根据注解以及反射获取注解的属性
     *
     * @param clazz  要解析的类
     * @param source 控制的view
     */
    public static void bindAnnotatedFields(Class<?> clazz, View source, boolean isRootView) {
        // getDeclaredFields covers only fields declared in clazz itself, not inherited ones.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            IdentityBinding identityType = field.getAnnotation(IdentityBinding.class);
            if (identityType != null) {
                String tag = identityType.tag();
                String action = identityType.action();
                String key = identityType.key();
                applyIdentityAction(source, tag, key, action, isRootView);

            }
        }
    }

    /**
     * @param source     控制的view，isRootView为false时在其中按tag查找
     * @param actionType 注解的动作参数
     */
    public static void applyIdentityAction(View source, String viewTag, String key, String actionType, boolean isRootView) {
        try {
            IdentityActionType mActionType = IdentityActionMap.getInstance().getActionType(key);
            // While the cache is not ready, the view and all four other arguments are stored in
            // the manager instead of being applied now.
            if (!LightingPermissionManager.getInstance().isCacheReady()) {
                PermissionItem permissionItem = new PermissionItem(source, viewTag, key, actionType, isRootView);
                LightingPermissionManager.getInstance().addItem(permissionItem);
            } else {
                // For non-root binding, the view is looked up by tag under source. findViewWithTag
                // returns null when nothing matches, and applyActionToView then does nothing.
                if (!isRootView) {
                    source = source.findViewWithTag(viewTag);
                }

                if (!LightingPermissionManager.getInstance().isPermitted(key)) {
                    applyActionToView(source, mActionType, actionType);
                } else {
                    L.w(TAG, "do nothing: you have All identity");
                }
            }
        } catch (NullPointerException ex) {
            // If the key has no mapped action type, the switch in applyActionToView throws on null
            // and the exception lands here, as do other null-pointer failures.
            L.e(TAG, "error message : this id cant instantiation by this view");
            ex.printStackTrace();
        }
    }

    public static void applyActionToView(View source, IdentityActionType mActionType, String actionType) {
        // HIDE takes the view out of layout with GONE, and VIEW keeps it shown but disabled. Any
        // other type leaves the view unchanged.
        switch (mActionType) {
            case HIDE:
                if (source != null) {
                    source.setVisibility(View.GONE);
                }
                break;
            case VIEW:
                if (source != null) {
                    source.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }


}
