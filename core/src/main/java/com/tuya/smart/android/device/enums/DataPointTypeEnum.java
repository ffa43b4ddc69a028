package com.tuya.smart.android.device.enums;

public enum DataPointTypeEnum {
    DAY, WEEK, MONTH
}
