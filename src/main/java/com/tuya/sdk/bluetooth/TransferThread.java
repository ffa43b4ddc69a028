/*
 * Runs queued BLE write requests one at a time on a worker thread. handleItem resets each request,
 * then hands its packets to executeWrite. executeWrite checks the request's parameters and the
 * link, then picks a write type and turns the result into a code. Each non-zero code becomes an
 * exception, which the catch blocks sort: a write error fails only that request, while other
 * failures also empty the queue. offer only logs before queueing, and discardItem fails each
 * dropped request with one shared exception.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tuya.sdk.ble.service.exception.BleAccessException;
import com.tuya.sdk.ble.service.exception.BleConnectionException;
import com.tuya.sdk.ble.service.exception.BleParamException;
import com.tuya.sdk.ble.service.exception.BleWriteException;
import com.tuya.sdk.ble.service.request.XRequest;

import java.util.concurrent.TimeUnit;

@SuppressLint("TuyaThreadUsage")
public class TransferThread extends QueueWorkerThread<XRequest>{

    public static final String TAG = "tyble_TransferThread";
    /**
     * Also passed as an int to writeNoRsp; 3000 fits.
     */
    public static final long WRITE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(3);

    /**
     * A single instance is created per thread and given to every discarded request, so they all
     * receive the same exception object.
     */
    public BleAccessException accessException = new BleAccessException("execute fail,ble access not available exception");

    /**
     * Results of executeWrite; handleItem maps each negative code to its own exception type.
     */
    public static final int ERROR_PARAM = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_WRITE = -3;
    public static final int RESULT_OK = 0;

    /**
     * 执行写操作
     */
    private int executeWrite(XRequest request, byte[][] frame) {
        // Parameters are checked before the connection, so a request with no tag reports a
        // parameter error even when the device is offline.
        if(TextUtils.isEmpty(request.getTag())
                || request.getServiceUuid() == null
                || request.getCharUuid() == null) {
            return ERROR_PARAM;
        }
        // The link is checked again before each write, because a queued request can run after the
        // device has dropped.
        if(!isDeviceConnected(request.getTag())) {
            return ERROR_CONNECTION;
        }

        // isEnabled selects write-without-response; otherwise a write that waits for the
        // acknowledgement is used.
        if(request.isEnabled()) {
            int code = BluetoothClientHolder2.getInstance().getBluetoothClient().writeNoRsp(request.getTag(), request.getServiceUuid(), request.getCharUuid(), frame, (int)WRITE_TIMEOUT_MILLIS);
            MeshLogger.logInfo(TAG, "write no response: code = " + code + ",frame=" + HexDumpUtils.toHexStrings(frame));
            if (code == 0) {
                return 0;
            } else {
                return ERROR_WRITE;
            }
        } else {
            int code = BluetoothClientHolder2.getInstance().getBluetoothClient().write(request.getTag(), request.getServiceUuid(), request.getCharUuid(), frame, WRITE_TIMEOUT_MILLIS);
            MeshLogger.logInfo(TAG, "write response: code = " + code + ",frame=" + HexDumpUtils.toHexStrings(frame));
            if (code == 0) {
                return 0;
            } else {
                return ERROR_WRITE;
            }
        }
    }

    /**
     * Fails a request that is removed without being run, using the shared access exception.
     */
    @Override
    public void discardItem(XRequest item) {
        // 任务丢弃通知回调
        item.notifyFailure(accessException);
    }

    @Override
    public boolean offer(XRequest request) {
        MeshLogger.logInfo(TAG, "addRequest: request=  " + request);
        return super.offer(request);
    }

    private boolean isDeviceConnected(String mac) {
        // status 2: connected
        return BluetoothClientHolder2.getInstance().getBluetoothClient().getConnectStatus(mac) == 2;
    }

    @Override
    public void handleItem(XRequest req) {
        try {
            MeshLogger.logDebug(TAG, "run: request = " + req);
            // 任务即将执行通知
            req.reset();
            // 任务执行
            int result = executeWrite(req, req.getPackets());
            // Unknown non-zero codes match no case and report neither success nor error.
            switch (result) {
                case RESULT_OK:
                    req.notifySuccess();
                    break;
                // These throws are caught below: the write error goes to the first catch, while
                // the parameter and connection errors go to the general one.
                case ERROR_PARAM:
                    throw new BleParamException("execute fail,task parameters loss");
                case ERROR_CONNECTION:
                    throw new BleConnectionException("execute fail,connection break exception");
                case ERROR_WRITE:
                    throw new BleWriteException("execute fail, write error exception");
            }
        } catch (BleWriteException e) {
            // A write failure fails only this request; the queue keeps its remaining requests and
            // goes on.
            MeshLogger.logError(TAG, "run: " + e.getMessage());
            // 任务执行失败通知
            req.notifyFailure(e);
        } catch (Exception e) {
            MeshLogger.logError(TAG, "run2: " + e.getMessage());
            if(req != null) {
                req.notifyFailure(e);
            }
            // Parameter, connection and other errors also discard every queued request, each
            // getting the access exception.
            drainQueue();
        }
    }
}
