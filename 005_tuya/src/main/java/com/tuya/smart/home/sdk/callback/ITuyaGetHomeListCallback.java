package com.tuya.smart.home.sdk.callback;

public interface ITuyaGetHomeListCallback {
}
