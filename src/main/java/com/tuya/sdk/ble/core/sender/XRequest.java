/*
 * Base request queued on SendWorkerThread, carrying the frames, the service and characteristic
 * UUIDs, the write-without-response flag and a level checked on enqueue. The worker calls pack
 * before writing, then deliverSuccess or deliverError, which post the XResponse callback to the
 * main thread.
 */
package com.tuya.sdk.ble.core.sender;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.ble.core.utils.ByteUtil;

import java.util.UUID;

public class XRequest {
    /**
     * Bound to the main looper, so each XResponse callback runs on the main thread, not on the
     * worker.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private XResponse mResponse;
    private byte[][] mCommand;

    private UUID serviceUuid;
    private UUID characterUuid;
    private Level level = Level.NORMAL;
    private boolean writeNoRsp = false;

    public XRequest() {
    }

    public XRequest(byte[] command, XResponse response) {
        // Passes 20 as the length to ByteUtil.splitByteByLength and keeps the resulting frames.
        this(ByteUtil.splitByteByLength(command, 20), response);
    }

    public XRequest(byte[][] command, XResponse response) {
        mCommand = command;
        mResponse = response;
    }

    public void setResponse(XResponse response) {
        mResponse = response;
    }

    public byte[][] getCommand() {
        return mCommand;
    }

    public void setCommand(byte[][] command) {
        mCommand = command;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getCharacterUuid() {
        return characterUuid;
    }

    public void setCharacterUuid(UUID characterUuid) {
        this.characterUuid = characterUuid;
    }

    public boolean isWriteNoRsp() {
        return writeNoRsp;
    }

    public void setWriteNoRsp(boolean writeNoRsp) {
        this.writeNoRsp = writeNoRsp;
    }

    /**
     * No-op here, so frames given to a constructor are written as they are; subclasses override it
     * to build frames from the serial number.
     */
    public void pack(int sn) {
    }

    @Override
    public String toString() {
        return "XRequest" + "{}";
    }

    public void deliverError(final Exception e) {
        // Reads the callback once so the posted Runnable keeps it even if setResponse changes it
        // later; with a null response the error is dropped.
        final XResponse r = mResponse;
        if (r == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                r.onError(e);
            }
        });
    }

    public void deliverSuccess() {
        final XResponse r = mResponse;
        if (r == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                r.onCommandSuccess();
            }
        });
    }

    /**
     * 代表，请求运行级别，如果高等级命令正在运行，低等级命令就不允许运行。
     */
    public enum Level {
        NORMAL,
        BLOCK
    }
}
