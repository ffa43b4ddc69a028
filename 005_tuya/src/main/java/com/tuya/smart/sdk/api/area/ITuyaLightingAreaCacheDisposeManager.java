package com.tuya.smart.sdk.api.area;

public interface ITuyaLightingAreaCacheDisposeManager {
}
