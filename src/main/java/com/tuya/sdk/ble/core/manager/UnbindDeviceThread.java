/*
 * Worker thread that takes scanned devices from a bounded queue one at a time and asks the
 * attached ResetDeviceManager to reset each one. While a device is handled, the getters expose it
 * and getKey exposes the key. attachManager must be called before start, because run uses manager
 * without a null check.
 */
package com.tuya.sdk.ble.core.manager;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UnbindDeviceThread extends Thread {

    private final static String TAG = "tyble_UnbindThread";
    /**
     * Capacity 10; addDevice uses add, which throws IllegalStateException when the queue is full
     * instead of waiting.
     */
    private BlockingQueue<BLEScanDevBean> queue = new ArrayBlockingQueue<BLEScanDevBean>(10);

    private ResetDeviceManager manager;
    private BLEScanDevBean currentBean = null;

    /**
     * Overwritten by every addDevice call, so it holds the latest key, which need not be the one
     * passed with currentBean.
     */
    private String key = null;


    public void attachManager(ResetDeviceManager manager) {
        this.manager = manager;
    }

    public String getCurrentAddress() {
        if (currentBean == null) {
            return "";
        }
        return currentBean.address;
    }

    public int getDeviceType() {
        if (currentBean == null) {
            return 0;
        }
        return currentBean.deviceType;
    }

    public String getCurrentUUID() {
        if (currentBean == null) {
            return "";
        }
        return currentBean.devUuId;
    }


    public String getKey() {
        return key;
    }

    @Override
    public void run() {
        while (true) {
            try {
                L.d(TAG, "run() called");
                currentBean = queue.take();
                L.d(TAG, "remind size  = " + queue.size());
                L.d(TAG, "run() called2 bean = " + currentBean);
                // Runs on this thread, so the next bean is not taken until resetDevice returns; an
                // interrupt is caught and the loop goes on.
                manager.resetDevice();

                L.d(TAG, "run() called3 reset task OVER");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public void addDevice(BLEScanDevBean bean, String key) {
        this.key = key;
        queue.add(bean);
        L.d(TAG, "addDevice() called with: queue size  = [" + queue.size() + "]");
    }
}
