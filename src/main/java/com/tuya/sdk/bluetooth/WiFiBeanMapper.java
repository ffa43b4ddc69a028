package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Copies public fields between beans by name.
 */
public class WiFiBeanMapper {
    private static final String TAG = "tyble_WiFiBeanMapper";

    /**
     * Copies every public field of from that to has under the same name and type.
     */
    public static void copy(Object from, Object to) {
        // Fields come from the target's class, inherited public ones included. Non-public fields
        // are never copied.
        for (Field field : to.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // A final target field makes set throw IllegalAccessException; it is skipped like a
            // missing one.
            try {
                Field source = from.getClass().getField(field.getName());
                // A source field whose type does not fit the target's field is left out.
                if (field.getType().isAssignableFrom(source.getType())) {
                    field.set(to, source.get(from));
                }
            } catch (ReflectiveOperationException e) {
                // no field of that name on the source
            }
        }
    }

    /**
     * Copies the named fields from update onto target.
     */
    public static void mergeFields(Object target, Object update, List<String> fieldNames) {
        if (target == null || update == null || fieldNames == null) {
            return;
        }
        for (String name : fieldNames) {
            try {
                Field field = target.getClass().getField(name);
                // update must be an instance of the field's declaring class. Otherwise get throws
                // IllegalArgumentException, which is not caught here.
                field.set(target, field.get(update));
            } catch (ReflectiveOperationException e) {
                L.e(TAG, "mergeFields " + name + ": " + e);
            }
        }
    }

    /**
     * A value is valid when it is there and its text is not empty.
     */
    public static boolean isValid(Object value) {
        // Any object counts, judged by the text its toString gives.
        return value != null && !TextUtils.isEmpty(value.toString());
    }
}
