package com.tuya.smart.android.device.standard;

public class DpConverterUtil {
}
