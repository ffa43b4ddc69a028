/*
 * Stores and reads values in the preference file "tuya_panel" of the application held by TuyaSdk.
 * setParam picks the typed put by the value's runtime class. getParam picks the typed get by the
 * default's class, so reads must use a default of the same type the value was written with.
 */
package com.tuya.sdk.panel.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * The panel's own preferences; a value is read back as the type of its default.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "tuya_panel";

    private static SharedPreferences getPreferences() {
        return TuyaSdk.getApplication().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setParam(String key, Object object) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Integer, Boolean, Float and Long keep their type. Anything else is stored as its
        // toString, so a Double 1.5 becomes "1.5", and null goes to putString, which removes the
        // key.
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object == null ? null : object.toString());
        }
        // apply commits in memory at once and writes to disk in the background, without a result.
        editor.apply();
    }

    public static Object getParam(String key, Object defaultObject) {
        SharedPreferences sp = getPreferences();
        // The default's type must match the stored type; reading a key stored as a String with an
        // Integer default throws ClassCastException.
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // Any other default, including null, reads the value as a String.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
