package com.tuya.blelib;

public final class R {

    public static final class string {
        public static final int app_name = com.tuya.smart.bluetooth.R.string.app_name;

    }
}
