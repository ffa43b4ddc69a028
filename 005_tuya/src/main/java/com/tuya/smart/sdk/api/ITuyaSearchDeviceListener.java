package com.tuya.smart.sdk.api;

public interface ITuyaSearchDeviceListener {
}
