/*
 * Queues byte frames and turns each one into a BLE advertisement, pacing them with a Handler on
 * the main thread. setAdvertiseData replaces any queued batch, drops pending messages and posts
 * MSG_START for a single frame or MSG_NEXT for several. handleMessage then takes frames one at a
 * time: the next frame starts 1.5 s later, and advertising stops 5 s after the last frame.
 * setAdvertiseData and startAdvertising share one lock, so swapping a batch and starting a frame
 * do not interleave. Advertising happens only on Lollipop or later, where the BleAdvertiser
 * controller exists.
 */
package com.tuya.sdk.bluetooth;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import com.tuya.smart.android.common.utils.L;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class AdvertiseService implements Handler.Callback {
    public static final String TAG = "TuyaBleAdvertiseService";
    /**
     * FIFO of pending frames, filled only by setAdvertiseData and drained by handleMessage.
     */
    public final Queue<byte[]> dataQueue;
    /**
     * Null below Lollipop; every use sits behind the same SDK check.
     */
    public BleAdvertiser controller;
    public final ReentrantLock lock = new ReentrantLock();
    public final Handler handler;
    public static final int MSG_START = 1;
    public static final int MSG_NEXT = 2;
    public static final int MSG_STOP = 3;
    public static final int STOP_DELAY_MS = 5000;
    public static final int NEXT_DELAY_MS = 1500;

    public static AdvertiseService getInstance() {
        return InstanceHolder.getInstance();
    }

    public AdvertiseService() {
        // Bound to the main looper, so handleMessage always runs on the UI thread, whichever
        // thread calls setAdvertiseData.
        handler = new Handler(Looper.getMainLooper(), this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            controller = new BleAdvertiser();
        }
        dataQueue = new LinkedBlockingQueue<>();
    }

    private void startAdvertising(byte[] data) {
        lock.lock();
        try {
            L.d(TAG, "startAdvertising"
                    + ",   data = " + ByteUtil2.toHex(data));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Frame layout read here: bytes 2..9 become the 8-byte name and bytes 12..27 the
                // 16-byte service UUID, so a frame needs at least 28 bytes or arraycopy throws.
                byte[] userName = new byte[8];
                System.arraycopy(data, 2, userName, 0, 8);
                byte[] uuid2byte = new byte[16];
                System.arraycopy(data, 12, uuid2byte, 0, 16);
                ParcelUuid parcelUuid = ParcelUuid.fromString(ByteUtil2.toHexString(uuid2byte).toLowerCase());
                // Decoded with the platform default charset.
                String username11 = new String(userName);
                controller.startAdvertising(parcelUuid, username11);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        byte[] data;
        switch (msg.what) {
            case MSG_START:
                data = dataQueue.poll();
                if (data != null) {
                    startAdvertising(data);
                    // A lone frame is advertised for 5 s and then stopped.
                    handler.sendEmptyMessageDelayed(MSG_STOP, STOP_DELAY_MS);
                }
                break;
            case MSG_NEXT:
                data = dataQueue.poll();
                if (data != null) {
                    startAdvertising(data);
                    // Example with three frames: the first starts at 0 ms, the second at 1500, the
                    // third at 3000, and the stop follows at 8000.
                    if (dataQueue.isEmpty()){
                        handler.sendEmptyMessageDelayed(MSG_STOP, STOP_DELAY_MS);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_NEXT, NEXT_DELAY_MS);
                    }
                }
                break;
            case MSG_STOP:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    controller.stopAdvertising();
                }
                break;
        }
        // Returning false makes the Handler also call its own handleMessage, which does nothing
        // for a Handler built with only a callback.
        return false;
    }

    public void setAdvertiseData(List<byte[]> frameList) {
        if (frameList == null || frameList.isEmpty()) {
            return;
        }
        lock.lock();
        try {
            //若添加新消息前，队列还有旧消息，则清空队列。
            dataQueue.clear();
            dataQueue.addAll(frameList);
            //由于消息传入，需要移除未处理消息。
            handler.removeCallbacksAndMessages(null);
            if (dataQueue.size() == 1) {
                handler.sendEmptyMessage(MSG_START);
            } else {
                handler.sendEmptyMessage(MSG_NEXT);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that thread-safe.
     */
    public static class InstanceHolder {
        public static final AdvertiseService INSTANCE = new AdvertiseService();

        public static AdvertiseService getInstance() {
            return INSTANCE;
        }
    }
}
