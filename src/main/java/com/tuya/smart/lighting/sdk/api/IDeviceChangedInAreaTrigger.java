package com.tuya.smart.lighting.sdk.api;

import java.util.List;

public interface IDeviceChangedInAreaTrigger {
    void onDeviceAreaChanged(List<String> list, String s, long l);
}
