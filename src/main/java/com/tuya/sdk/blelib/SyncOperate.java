package com.tuya.sdk.blelib;

import android.os.Bundle;

import com.tuya.sdk.blelib.connect.response.BleGeneralResponse;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a BLE operation synchronously. Fluent with-setters configure it, then run sends each packet
 * of value in order through the OperateAction. For each packet it blocks on a latch until a
 * response or packTimeout, and it stops at the first packet that fails. run needs withAction and
 * withValue first. It returns the shared OperateResult holding the last packet's code and data.
 */
public class SyncOperate {

    public String mac;

    public UUID service;

    public UUID character;

    public byte[][] value;

    /**
     * One retry budget shared by all packets, not reset per packet: with 2, a first packet that
     * fails twice leaves no retries for later packets.
     */
    public int tryNum = 0;

    /**
     * Defaults to 0, which makes await give up at once unless the response was delivered
     * synchronously during showAction, giving code -7.
     */
    public long packTimeout;

    public abstract static class OperateAction {
        public void action(String mac,UUID service, UUID character, byte[] value, BleGeneralResponse response) {
        }

        public void action(String mac,UUID service, UUID character, BleGeneralResponse response) {
        }
    }

    public static class OperateResult {
        /**
         * Stays -11 when value is empty, since no packet is sent and run returns the untouched
         * result.
         */
        public int code = -11;

        public Bundle data;

    }

    public OperateAction action;

    public OperateResult result;

    public SyncOperate() {
        result = new OperateResult();
    }

    public SyncOperate withMac(String mac) {
        this.mac = mac;
        return this;
    }

    public SyncOperate withService(UUID service) {
        this.service = service;
        return this;
    }

    public SyncOperate withCharacter(UUID character) {
        this.character = character;
        return this;
    }

    public SyncOperate withValue(byte[][] value) {
        this.value = value;
        return this;
    }

    public SyncOperate withTryNum(int tryNum) {
        this.tryNum = tryNum;
        return this;
    }

    public SyncOperate withPackTimeout(long packTimeout) {
        this.packTimeout = packTimeout;
        return this;
    }

    public SyncOperate withAction(OperateAction action) {
        this.action = action;
        return this;
    }

    public OperateResult run() {
        if (action != null) {
            // A null value throws NullPointerException here; action is checked first.
            for (byte[] item : value) {
                boolean r = actionRun(item);
                if (!r) {
                    break;
                }
            }
            return result;
        }
        throw new IllegalArgumentException("action is null!");

    }

    private boolean actionRun(byte[] value) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        showAction(value, new BleGeneralResponse() {
            @Override
            public void onResponse(int code, Bundle data) {
                // retry the same packet while attempts remain
                if (code != 0 && tryNum > 0) {
                    tryNum--;
                    // Re-sends with the same response object, so every retry of this packet counts
                    // down the same latch.
                    showAction(value, this);
                    return;
                }
                result.code = code;
                result.data = data;
                countDownLatch.countDown();
            }
        });
        try {
            // The timeout covers this packet and all of its retries together; expiry sets -7 and
            // interruption sets -10.
            boolean r = countDownLatch.await(packTimeout, TimeUnit.MILLISECONDS);
            if (!r) {
                result.code = -7;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result.code = -10;
        }

        // Only code 0 lets run continue to the next packet.
        return result.code == 0;
    }

    private void showAction(byte[] value, BleGeneralResponse response) {
        // Both overloads are called on every attempt; their base versions do nothing, so only the
        // one a subclass overrides has an effect.
        action.action(mac, service, character, value, response);
        action.action(mac, service, character, response);
    }
}
