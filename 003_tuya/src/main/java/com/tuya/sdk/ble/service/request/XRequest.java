/*
 * Holds one BLE request: its payload as an array of packets, target service and characteristic
 * UUIDs, name, type and id, and a completion callback. The byte[] constructor hands the payload to
 * ByteArrayUtils3.chunk and delegates to the byte[][] constructor. dispatchError and
 * dispatchSuccess post the callback to the main looper, so the result arrives on the main thread
 * whichever thread completes the request.
 */
package com.tuya.sdk.ble.service.request;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.bluetooth.ByteArrayUtils3;
import com.tuya.sdk.bluetooth.CompletionCallback;

import java.util.UUID;

public class XRequest {
    public CompletionCallback callback;
    public byte[][] packs;
    public String name;
    public int requestType;
    public int requestId;
    public UUID serviceUuid;
    public UUID characteristicUuid;
    /**
     * Bound to the main looper when the object is constructed, so every dispatch runs on the main
     * thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean enabled = false;
    @Deprecated
    public Level level = Level.NORMAL;

    public XRequest() {
    }

    public XRequest(byte[] bytes, CompletionCallback cb) {
        // split the payload into packets of 20 bytes
        this(ByteArrayUtils3.chunk(bytes, 20), cb);
    }

    public XRequest(byte[][] bytes, CompletionCallback cb) {
        // The array reference is stored as given, so later changes the caller makes to it show up
        // here.
        packs = bytes;
        callback = cb;
    }

    public void setCallback(CompletionCallback cb) {
        callback = cb;
    }

    public byte[][] getPacks() {
        return packs;
    }

    public void setPacks(byte[][] packs2) {
        packs = packs2;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public void setCharacteristicUuid(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void clear() {
    }

    @Override
    public String toString() {
        return "XRequest{" +
                '}';
    }

    public void dispatchError(Exception exception) {
        // Copying the field into a local captures the callback at dispatch time, so a later
        // setCallback cannot change who gets this result; with no callback the error is dropped
        // silently.
        final CompletionCallback cb = callback;
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onError(exception);
            }
        });
    }

    public void dispatchSuccess() {
        // Same capture and null handling as dispatchError; nothing is posted when no callback is
        // set.
        final CompletionCallback cb = callback;
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    @Deprecated
    public void setPriority(int priority) {
    }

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
        BLOCK
    }
}
