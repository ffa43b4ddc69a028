package com.tuya.smart.sdk.api.bluemesh;

public interface IBlueMeshManager {
}
