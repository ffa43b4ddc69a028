/*
 * Runnable posted by OtaCallback after a successful send; it calls pumpOtaV1Data on that
 * callback's controller to continue OTA.
 */
package com.tuya.sdk.bluetooth;

/**
 * 继续发送下一段 OTA 数据
 */
public class OtaRetryTask implements Runnable {
    public final OtaCallback otaCallback;


    public OtaRetryTask(OtaCallback otaCallback) {
        this.otaCallback = otaCallback;
    }

    @Override
    public void run() {
        BleControllerV1.pumpOtaV1Data(otaCallback.controller);
    }
}
