/*
 * Enum singleton wrapping an MMKVManager store named "ble_business_data", opened when INSTANCE is
 * first touched, so TuyaSdk.getApplication() must already be available then. Strings and long
 * timestamps are stored by key, and reads pass the caller's default through.
 */
package com.tuya.sdk.ble.core.utils;

import com.tuya.smart.android.base.mmkv.manager.MMKVManager;
import com.tuya.smart.sdk.TuyaSdk;

public enum DataKV {
    INSTANCE;

    public MMKVManager mmkv;

    DataKV() {
        mmkv = new MMKVManager(TuyaSdk.getApplication(), "ble_business_data", false);
    }

    public String getV(String k, String def) {
        return mmkv.getString(k, def);
    }

    public void saveV(String k, String v) {
        mmkv.putString(k, v);
    }

    public void saveUpdateTime(String k, long t) {
        mmkv.putLong(k, t);
    }

    public long getUpdateTime(String k, long def) {
        return mmkv.getLong(k, def);
    }
}
