/*
 * A single worker thread takes write requests from a bounded queue, one at a time, and writes each
 * request's packets in order through the BleWriter. After each accepted write it sleeps up to 8
 * seconds, and interruptWrite wakes it early with success or failure. A request succeeds only if
 * every packet is confirmed this way. A write failure fails just that request, while any other
 * exception also fails every request still queued. The thread must be started, and the writing and
 * abortWrite flags are shared between the worker and the caller of interruptWrite.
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
public class WriteWorkerThread extends Thread {
    public static final String LOG_TAG = "tyble_WorkerThread";
    /**
     * A sleep that runs its full length counts as a failed packet, so a write with no confirmation
     * within 8 seconds fails the whole request.
     */
    public static final long WRITE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(8);

    /**
     * Holds at most 40 pending requests, and addRequest throws on a full queue instead of waiting.
     */
    public final BlockingQueue<XRequest> requestQueue = new ArrayBlockingQueue<XRequest>(40);

    public XRequest currentRequest;

    public BleWriter writer;

    public boolean running = true;
    public boolean abortWrite = false;
    public boolean writing = false;

    public SequenceCounter sequence = new SequenceCounter();
    public XRequest.Level level = XRequest.Level.NORMAL;

    public WriteWorkerThread(BleWriter writer) {
        super("write_worker");
        this.writer = writer;
    }

    // Returns true only when the wait after a write is interrupted with a true result.
    private boolean writePacket(byte[] pack) {
        writing = true;
        try {
            if(currentRequest.isEnabled()) {
                // A write the writer rejects skips the wait and fails at once. An accepted one
                // sleeps until interruptWrite or stopWorker interrupts the thread.
                if (writer.writeCharacteristic(currentRequest.getServiceUuid(), currentRequest.getCharUuid(), pack)) {
                    Thread.sleep(WRITE_TIMEOUT_MS);
                }
            } else {
                if (writer.writeCharacteristicNoResponse(currentRequest.getServiceUuid(), currentRequest.getCharUuid(), pack)) {
                    Thread.sleep(WRITE_TIMEOUT_MS);
                }
            }
        } catch (InterruptedException e) {
            writing = false;
            // abortWrite set true by interruptWrite means success; the name is inverted.
            boolean result = abortWrite;
            abortWrite = false;
            return result;
        }
        writing = false;
        return false;
    }

    @Override
    public void run() {

        while(running) {
            try {
                currentRequest = null;
                // if queue will empty , block wait.
                currentRequest = requestQueue.take();
                L.d(LOG_TAG, "run: request = " + currentRequest);
                // Each request is stamped with the next sequence number as it starts.
                currentRequest.setSequence(sequence.nextSequence());
                writer.onPrepareWrite();
                byte[][] packs = currentRequest.getPackets();
                boolean errorflag = false;
                for (int i = 0, len = packs.length; i < len; i++) {
                    // stopWorker clears running; the request is then dispatched as failure
                    // since unsent packets remain.
                    if(! running) {
                        errorflag = true;
                        break;
                    }
                    if (!writePacket(packs[i])) {
                        errorflag = true;
                        break;
                    }
                }

                if(errorflag) {
                    throw new BleWriteException("ble write failure assume ble connection break");
                }

                // 写入请求成功
                currentRequest.notifySuccess();
                currentRequest = null;
            } catch (BleWriteException e) {
                L.e(LOG_TAG, "run: " + e.getMessage());
                if(currentRequest != null) {
                    currentRequest.notifyFailure(e);
                }
            } catch (Exception e) {
                // An interrupt from stopWorker while blocked in take lands here with
                // currentRequest still null, so only the queued requests are failed.
                L.e(LOG_TAG, "run2: " + e.getMessage());
                if(currentRequest != null) {
                    currentRequest.notifyFailure(e);
                }
                // ble connection break. clear request list and dispatch error
                BleConnectionException ex = new BleConnectionException("ble connection break");
                currentRequest = requestQueue.poll();
                while (currentRequest != null) {
                    currentRequest.notifyFailure(ex);
                    currentRequest = requestQueue.poll();
                }
            }
        }
    }

    /**
     * Only acts while a packet is in flight; true wakes the writer as success, false as failure.
     */
    public void interruptWrite(boolean error) {
        if(writing) {
            abortWrite = error;
            interrupt();
        }
    }

    public void reset() {
        // Restarts sequence numbering and lifts a BLOCK level, so addRequest accepts every level
        // again.
        sequence.reset();
        setLevel(XRequest.Level.NORMAL);
    }

    public void setLevel(XRequest.Level level) {
        this.level = level;
    }

    public boolean addRequest(XRequest request) {
        L.i(LOG_TAG, "addRequest: request=  " + request);
        // In BLOCK level only BLOCK requests are accepted. Full-queue add throws
        // IllegalStateException.
        boolean flag = !(level == XRequest.Level.BLOCK && request.getLevel() != XRequest.Level.BLOCK);
        if(flag) {
            return requestQueue.add(request);
        } else {
            // 当前队列阻塞，非 BLOCK 级别的请求将失败。
            request.notifyFailure(new BleLevelException("request are not allowed to execute"));
            L.e(LOG_TAG, "addRequest: request are not allowed " + request);
            return false;
        }
    }

    public void stopWorker() {
        // Ends the loop after the current step, and the interrupt wakes a blocked take or a
        // pending write wait.
        running = false;
        interrupt();
    }

    public XRequest getCurrentRequest() {
        return currentRequest;
    }
}
