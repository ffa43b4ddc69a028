package com.tuya.sdk.ble.core.utils;

import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.sdk.TuyaSdk;

public enum DataKV {
    INSTANCE;

    /**
     * One shared store named "ble_business_data", created when the enum is first used; the
     * application from TuyaSdk must already be set by then.
     */
    public MMKVManager mmkv = new MMKVManager(TuyaSdk.getApplication(), "ble_business_data", false);

    public String getV(String key, String defaultValue) {
        return mmkv.getString(key, defaultValue);
    }

    public void saveV(String key, String value) {
        mmkv.putString(key, value);
    }

    /**
     * Strings and update times share one key space, so the same key should not be used for both
     * kinds.
     */
    public void saveUpdateTime(String key, long value) {
        mmkv.putLong(key, value);
    }

    public long getUpdateTime(String key, long defaultValue) {
        return mmkv.getLong(key, defaultValue);
    }
}
