/*
 * One worker thread takes queued XRequest objects one at a time, packs each with a serial number
 * from SnAck, checks the writer's state lock and writes every frame in order. After each write it
 * sleeps up to 8 seconds until deliverFrameResult interrupts it with the outcome, so the two share
 * isWriting and isLastCommandSuccess. A write failure fails only the current request; any other
 * exception also fails everything queued.
 */
package com.tuya.sdk.ble.core.sender;

import android.annotation.SuppressLint;

import com.tuya.sdk.ble.core.exception.BleConnectionException;
import com.tuya.sdk.ble.core.exception.BleLevelException;
import com.tuya.sdk.ble.core.exception.BleWriteException;
import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressLint("TuyaThreadUsage")
public class SendWorkerThread extends Thread {
    /**
     * Holds at most 40 pending requests; take() in run blocks while it is empty.
     */
    private final BlockingQueue<XRequest> mRequestQueue = new ArrayBlockingQueue<>(40);
    private IWriter mWriter;

    private boolean isRun = true;
    private XRequest mRequest;
    private boolean isLastCommandSuccess = false;
    private boolean isWriting = false;
    private SnAck snAck = new SnAck();
    private XRequest.Level level = XRequest.Level.NORMAL;
    /**
     * Upper bound on the wait for each frame's result; a wait that runs out counts as a failed
     * frame.
     */
    private static final long TIMEOUT_MILLS = TimeUnit.SECONDS.toMillis(8); // 8s
    private static final String TAG = "tyble_WorkerThread";

    public SendWorkerThread(IWriter writer) {
        super("write_worker");
        mWriter = writer;
    }

    @Override
    public void run() {
        while (isRun) {
            try {
                // Cleared first so that if take() throws, the catch blocks do not report an error
                // to a request that already finished.
                mRequest = null;
                mRequest = mRequestQueue.take();
                L.d(TAG, "run: request = " + mRequest);
                // pack
                mRequest.pack(snAck.getSn());
                //check lock.
                mWriter.checkStateLock();
                // send frames
                boolean failure = false;
                for (byte[] item : mRequest.getCommand()) {
                    // Stops at the first failed frame, or once quit() has cleared isRun, so the
                    // remaining frames are not sent.
                    if (!isRun || !writeFrameAndConfirmSuccess(item)) {
                        failure = true;
                        break;
                    }
                }
                if (failure) {
                    throw new BleWriteException("ble write failure assume ble connection break");
                }
                // feedback success
                mRequest.deliverSuccess();
                mRequest = null;

            } catch (BleWriteException e) {
                L.e(TAG, "run: " + e.getMessage());
                if (mRequest != null) {
                    mRequest.deliverError(e);
                }
            } catch (Exception e) {
                L.e(TAG, "run2: " + e.getMessage());
                if (mRequest != null) {
                    mRequest.deliverError(e);
                }
                BleConnectionException bce = new BleConnectionException("ble connection break");
                while ((mRequest = mRequestQueue.poll()) != null) {
                    mRequest.deliverError(bce);
                }
            }
        }
    }


    /**
     * 等待写入响应：写入后休眠，由 deliverFrameResult 中断唤醒。
     * 此处调用的是ble write命令。
     */
    private boolean writeFrameAndConfirmSuccess(byte[] item) {
        // Reset before writing so a result left from an earlier frame cannot count for this one.
        isLastCommandSuccess = false;
        isWriting = true;
        try {
            if (mRequest.isWriteNoRsp()) {
                if (mWriter.writeFrameNoResponse(mRequest.getServiceUuid(), mRequest.getCharacterUuid(), item)) {
                    // Sleeps until deliverFrameResult interrupts; if the write call returned false
                    // there is no wait and the method reports failure.
                    sleep(TIMEOUT_MILLS);
                }
            } else {
                if (mWriter.writeFrame(mRequest.getServiceUuid(), mRequest.getCharacterUuid(), item)) {
                    sleep(TIMEOUT_MILLS);
                }
            }
        } catch (InterruptedException e) {
            isWriting = false;
            return isLastCommandSuccess;
        }
        isWriting = false;
        // Reached when the write call failed or the full timeout passed with no result.
        return false;
    }

    /**
     * 此处用于接收结果，区别于接收蓝牙主动上报的结果。
     */
    public void deliverFrameResult(boolean isSuccess) {
        // Results arriving while no frame is waiting are dropped, so they do not interrupt take()
        // or pack().
        if (isWriting) {
            isLastCommandSuccess = isSuccess;
            interrupt();
        }
    }

    public void resetSn() {
        snAck.resetSn();
        setLevel(XRequest.Level.NORMAL);
    }

    public void setLevel(XRequest.Level level) {
        this.level = level;
    }

    public boolean addRequest(XRequest request) {
        L.i(TAG, "addRequest: request=  " + request);
        // While the worker's level is BLOCK, only BLOCK requests are accepted; others get a
        // BleLevelException through their response and are not queued.
        if (level == XRequest.Level.BLOCK &&
                request.getLevel() != XRequest.Level.BLOCK) {
            request.deliverError(new BleLevelException("request are not allowed to execute"));
            L.e(TAG, "addRequest: request are not allowed " + request);
            return false;
        }
       // ArrayBlockingQueue.add throws IllegalStateException once 40 requests are queued, rather
       // than returning false.
       return mRequestQueue.add(request);
    }

    public void quit() {
        // The interrupt ends either the wait in take() or a frame wait, so the loop sees isRun is
        // false and exits.
        isRun = false;
        interrupt();
    }

    public XRequest getRequest() {
        return mRequest;
    }

}
