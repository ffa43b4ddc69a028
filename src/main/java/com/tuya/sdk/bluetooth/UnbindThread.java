/*
 * Runs device resets one at a time on its own thread. addDevice2 queues a scanned bean with an id;
 * run takes each bean in order, publishes it through currentBean and deviceId, and calls
 * resetManager.resetDevice() before taking the next. setResetManager must be called before the
 * first bean is taken.
 */
package com.tuya.sdk.bluetooth;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.smart.android.common.utils.L;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 取消绑定线程
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UnbindThread extends Thread {
    public static final String TAG = "tyble_UnbindThread";
    /**
     * Bounded to 10 beans; add throws IllegalStateException when the queue is full instead of
     * waiting.
     */
    public BlockingQueue<BLEScanDevBean> deviceQueue = new ArrayBlockingQueue<>(10);
    public BLEScanDevBean currentBean = null;
    /**
     * Holds the id passed with addDevice2 for the bean currently being reset.
     */
    public String deviceId = null;
    /**
     * Keyed by identity, so two equal but distinct beans keep separate ids.
     */
    private final Map<BLEScanDevBean, String> deviceIds =
            Collections.synchronizedMap(new IdentityHashMap<BLEScanDevBean, String>());
    public ResetDeviceManager resetManager;

    public UnbindThread() {
    }

    public void setResetManager(ResetDeviceManager resetManager) {
        this.resetManager = resetManager;
    }

    public String getAddress() {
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

    public String getDevUuid() {
        if (currentBean == null) {
            return "";
        }
        return currentBean.devUuId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void run() {
        while (true) {
            try {
                L.d(TAG, "run() called");
                currentBean = deviceQueue.take();
                // If no id is mapped for this bean, deviceId keeps the value from the previous
                // reset.
                if (deviceIds.containsKey(currentBean)) {
                    deviceId = deviceIds.remove(currentBean);
                }
                L.d(TAG, "remind size  = " + deviceQueue.size());
                L.d(TAG, "run() called2 bean = " + currentBean);
                resetManager.resetDevice();
                L.d(TAG, "run() called3 reset task OVER");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void addDevice2(BLEScanDevBean bean, String id) {
        // The id is stored before queuing, so it is already in the map when run takes the bean.
        deviceIds.put(bean, id);
        deviceQueue.add(bean);
        L.d(TAG, "addDevice() called with: queue size  = [" + deviceQueue.size() + "]");
    }


}
