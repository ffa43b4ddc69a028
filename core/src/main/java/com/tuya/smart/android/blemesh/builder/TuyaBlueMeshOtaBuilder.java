package com.tuya.smart.android.blemesh.builder;

public class TuyaBlueMeshOtaBuilder {
    public String devId;

    public String getDevId() {
        return devId;
    }
}
