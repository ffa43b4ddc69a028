package com.tuya.sdk.bluetooth;

public interface ResultCallback4 {
    void onResult(DpResponseResult dpResponseResult);
}
