package com.tuya.sdk.blescan;

public final class R {
    public final static class string {
        public static final int app_name = com.tuya.smart.bluetooth.R.string.app_name;
    }
}
