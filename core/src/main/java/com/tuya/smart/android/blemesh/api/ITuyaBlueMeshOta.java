package com.tuya.smart.android.blemesh.api;

public interface ITuyaBlueMeshOta {
}
