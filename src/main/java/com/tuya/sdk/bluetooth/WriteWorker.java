/*
 * Runs one background thread that sends queued BLE write requests one at a time. Callers enqueue
 * XRequest objects through addRequest, which is bounded at 40 and filtered by the current level.
 * run takes each request, calls onBeforeWrite, then writes its packets in order through
 * WriteCallback. After each issued write the thread sleeps up to 8 seconds until another thread
 * calls interruptWrite, whose argument decides whether the packet counts as written. Each request
 * is then notified of success or failure, unexpected errors also fail every queued request, and
 * quit ends the loop.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.SuppressLint;

import com.tuya.sdk.ble.core.exception.BleConnectionException;
import com.tuya.sdk.ble.core.exception.BleLevelException;
import com.tuya.sdk.ble.core.exception.BleWriteException;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressLint("TuyaThreadUsage")
public class WriteWorker extends Thread {
    /**
     * Wait of 8000 ms per packet; a wait that runs to the end without interruptWrite counts as a
     * failed packet.
     */
    public static final long WRITE_DELAY_MS = TimeUnit.SECONDS.toMillis(8);
    public static final String TAG = "tyble_WorkerThread";
    /**
     * ArrayBlockingQueue.add throws IllegalStateException once 40 requests are waiting; the
     * request being written has already been taken out and is not counted.
     */
    public final BlockingQueue<XRequest> requestQueue = new ArrayBlockingQueue<>(40);
    /** current request this worker is processing */
    public XRequest currentRequest;
    public boolean running = true;
    public WriteCallback callback;
    /**
     * stopRequested is set by interruptWrite just before it interrupts and becomes writeChunk's
     * result, so true marks the packet written. writing is true only inside writeChunk, so
     * interruptWrite does nothing between packets.
     */
    public boolean stopRequested = false;
    public boolean writing = false;
    public SequenceCounter sequenceCounter = new SequenceCounter();
    public XRequest.Level level = XRequest.Level.NORMAL;

    public WriteWorker(WriteCallback writeCallback) {
        super("write_worker");
        callback = writeCallback;
    }

    /**
     * Writes one chunk and sleeps until the write result interrupts the wait;
     * returns the reported result, or false on write failure or timeout.
     */
    private boolean writeChunk(byte[] chunk) {
        writing = true;
        try {
            if (currentRequest.isEnabled()) {
                if (callback.writeWithResponse(currentRequest.getServiceUuid(), currentRequest.getCharUuid(), chunk)) {
                    // A false return from the callback skips the sleep and falls through to return
                    // false, so the packet fails at once.
                    Thread.sleep(WRITE_DELAY_MS);
                }
            } else {
                if (callback.writeWithoutResponse(currentRequest.getServiceUuid(), currentRequest.getCharUuid(), chunk)) {
                    Thread.sleep(WRITE_DELAY_MS);
                }
            }
        } catch (InterruptedException e) {
            // The interrupt comes from interruptWrite, or from quit. After quit, run fails the
            // request anyway, because running is false.
            writing = false;
            return stopRequested;
        }
        writing = false;
        // Reached after a full 8-second sleep or a refused write, and both count as failures.
        return false;
    }

    @Override public void run() {
        while (running) {
            try {
                // Cleared before blocking, so that if take() is interrupted the catch blocks don't
                // notify the previous, already finished request.
                currentRequest = null;
                currentRequest = requestQueue.take();
                L.d(TAG, "run: request = " + currentRequest);
                // Stamps the request with the next counter value through setTimeout; on a new
                // worker the values start at 1.
                currentRequest.setTimeout(sequenceCounter.nextSequence());
                callback.onBeforeWrite();
                byte[][] packets = currentRequest.getPackets();
                boolean needBreak = false;
                // The loop also stops between packets when quit clears running.
                for (int i = 0; i < packets.length && running; i++) {
                    boolean writeSuccess = writeChunk(packets[i]);
                    if (!writeSuccess) {
                        needBreak = true;
                        break;
                    }
                }
                // A failed packet or a quit fails only this request, and the other requests stay
                // in the queue.
                if (needBreak || !running) {
                    throw new BleWriteException("ble write failure assume ble connection break");
                }
                // Reached only when every packet was written while running stayed true.
                currentRequest.notifySuccess();
                currentRequest = null;
            } catch (BleWriteException exception) {
                L.e(TAG, "run: " + exception.getMessage());
                if (currentRequest != null) {
                    currentRequest.notifyFailure(exception);
                }
            } catch (Exception e) {
                L.e(TAG, "run2: " + e.getMessage());
                if (currentRequest != null) {
                    currentRequest.notifyFailure(e);
                }
                // Any other exception, such as take() interrupted by quit or a runtime error from
                // the callback, is treated as a lost connection. The current request gets the
                // original error and each queued request gets this BleConnectionException.
                BleConnectionException cause = new BleConnectionException("ble connection break");
                // poll() does not block, so draining ends as soon as the queue is empty and leaves
                // currentRequest null.
                while ((currentRequest = requestQueue.poll()) != null) {
                    currentRequest.notifyFailure(cause);
                }
            }
        }
    }

    /**
     * Does nothing unless a packet wait is under way; otherwise it records the result and
     * interrupts the worker's sleep.
     */
    public void interruptWrite(boolean writeResult) {
        if (writing) {
            stopRequested = writeResult;
            interrupt();
        }
    }

    /**
     * Returns the level to NORMAL, so addRequest accepts requests of every level again.
     */
    public void reset() {
        sequenceCounter.reset();
        setLevel(XRequest.Level.NORMAL);
    }

    public void setLevel(XRequest.Level level) {
        this.level = level;
    }

    /**
     * Queues a write request; while the level is BLOCK only BLOCK requests are accepted.
     *
     * @return false if the request was rejected
     */
    public boolean addRequest(XRequest request) {
        L.i(TAG, "addRequest: request=  " + request);
        // With level BLOCK, a NORMAL request is rejected; with any other level, every request
        // passes. A rejected request is notified with BleLevelException and the method returns
        // false.
        boolean levelAllowed = level == XRequest.Level.BLOCK ? request.getLevel() == XRequest.Level.BLOCK : true;
        if (levelAllowed) {
            return requestQueue.add(request);
        }
        request.notifyFailure(new BleLevelException("request are not allowed to execute"));
        L.e(TAG, "addRequest: request are not allowed " + request);
        return false;
    }

    /**
     * Setting running to false stops the loop, and interrupt() wakes a thread blocked in take() or
     * in a packet wait so it sees the flag.
     */
    public void quit() {
        running = false;
        interrupt();
    }

    /** get current processing request */
    public XRequest getCurrentRequest() {
        return currentRequest;
    }
}
