/*
 * Holds the data for one Bluetooth request, namely the packets to send, service and characteristic
 * UUIDs, tag, type, sequence and an enabled flag, together with a completion callback.
 * notifySuccess and notifyFailure deliver the outcome to that callback on the main thread.
 */
package com.tuya.sdk.ble.service.request;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.bluetooth.CompletionCallback;
import com.tuya.sdk.ble.core.utils.ByteUtil;

import java.util.UUID;

/**
 * 代表一个最小原子蓝牙请求事件
 * 如 写一个命令。。发现一个服务
 */
public class XRequest {
    public CompletionCallback callback;
    /**
     * Each instance gets its own handler bound to the main looper, so callbacks run on the main
     * thread whichever thread reports the result.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public byte[][] packets;
    public String tag;
    public int type;
    public int sequence;
    public UUID serviceUuid;
    public UUID charUuid;
    public boolean enabled = false;

    public XRequest() {
    }

    /**
     * The value is handed to ByteUtil.splitByteByLength with length 20, and the resulting array
     * becomes the packets.
     */
    public XRequest(byte[] value, CompletionCallback callback) {
        this(ByteUtil.splitByteByLength(value, 20), callback);
    }

    public XRequest(byte[][] values, CompletionCallback callback) {
        this.packets = values;
        this.callback = callback;
    }

    public void setCallback(CompletionCallback callback) {
        this.callback = callback;
    }

    public byte[][] getPackets() {
        return packets;
    }

    public void setPackets(byte[][] packets) {
        this.packets = packets;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getCharUuid() {
        return charUuid;
    }

    public void setCharUuid(UUID charUuid) {
        this.charUuid = charUuid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
    }

    @Override
    public String toString() {
        return "XRequest{}";
    }

    public void notifyFailure(Exception e) {
        // The callback is read once into a local, so the posted runnable uses the callback present
        // at call time even if setCallback changes it before the post runs. With no callback,
        // nothing is posted.
        final CompletionCallback cb = callback;
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onError(e);
            }
        });
    }

    /**
     * This works like notifyFailure: with a null callback nothing is posted, otherwise onSuccess
     * runs later on the main thread.
     */
    public void notifySuccess() {
        final CompletionCallback cb = callback;
        if (null == cb) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    /**
     * 将要被移除
     */
    @Deprecated
    public void setTimeout(int timeout) {
    }

    /**
     * 将要被移除
     */
    @Deprecated
    public Level level = Level.NORMAL;

    /**
     * The level starts as NORMAL and is only stored and returned here.
     */
    @Deprecated
    public Level getLevel() {
        return level;
    }

    @Deprecated
    public void setLevel(Level level) {
        this.level = level;
    }

    @Deprecated
    public enum Level {
        NORMAL,
        BLOCK;
    }
}
