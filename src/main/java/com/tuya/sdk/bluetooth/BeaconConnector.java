/*
 * Sends requests to beacon devices by passing encoded frames to AdvertiseService, and matches the
 * advertisements that come back through a BLE scan. sendBeacon gives each request a sequence
 * number and keeps the scan running. It stores the request in tasks, keyed by mac, and may post a
 * timeout runnable on the main-thread handler. Scan results pass through onDeviceFounded,
 * isValidBeacon and handleBeaconMessage, which find the task by the reply's mac and then retry,
 * forward data to a listener, or hand the reply to the request's callback. tasks and timeoutTasks
 * are shared by both paths and are changed together through removeTask or clearAll.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanFilter;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.sdk.blescan.utils.SafeHandler;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconConnector implements LeScanResponse, Handler.Callback {

    public static final String TAG = "tyble_TuyaBeaconConnector";
    public static final String DEFAULT_MAC_PREFIX = "FFFFFFFFFF";
    public static final long SCAN_DURATION = 1000 * 30L;

    public static final long RETRY_DELAY = 10 * 1000L;

    public ScanRequest scanRequest;
    /**
     * Runs on the main looper; handleMessage returns false for everything, so the handler only
     * runs and cancels the timeout runnables posted by sendBeacon.
     */
    public final Handler mHandler = new SafeHandler(Looper.getMainLooper(), this);
    /**
     * Pending timeout runnable per mac; an entry is created only for requests that have a
     * transport callback.
     */
    public Map<String, Runnable> timeoutTasks = new ConcurrentHashMap<>();
    /**
     * Pending request per mac, at most one each; a reply is matched to its request by the mac
     * parsed from the advertisement.
     */
    public Map<String, BeaconRequest> tasks = new ConcurrentHashMap<>();
    public DpUploadListener dpListener;
    public PongListener pongListener;

    /**
     * Time of the last scan (re)start in milliseconds; the scan callbacks reset it to 0, so the
     * next sendBeacon always restarts the scan.
     */
    public long lastScanTime;

    public interface BeaconCallback {
        boolean onMessage(int cmd, BytePayload payload);

        void onError(String errorCode, String message);
    }

    public interface DpUploadListener {
        void onDpUpload(String mac, long sn, byte[] data);
    }

    public interface PongListener {
        void onPongReceived(String recvMac, String sendMac);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        return false;
    }

    public void setDpListener(DpUploadListener dpListener) {
        this.dpListener = dpListener;
    }

    public void setPongListener(PongListener listener) {
        this.pongListener = listener;
    }

    public void stop() {
        stopScan();
    }

    /**
     * True while any pending task carries cmd 2.
     */
    public boolean isConnected() {
        Iterator<BeaconRequest> iterator = tasks.values().iterator();
        while (iterator.hasNext()) {
            BeaconRequest request = iterator.next();
            if (2 == request.getCmd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates the request, assigns its sn, keeps the scan alive, registers it as the pending
     * task for its mac (the key a reply names it by) and hands the encoded frames to the advertiser. Also re-entered from
     * SN-error and timeout retries.
     */
    public synchronized void sendBeacon(BeaconRequest request) {
        if (request == null || TextUtils.isEmpty(request.getDevId()) || TextUtils.isEmpty(request.getSecretKey())) {
            notifyError(request, "error", "invalid request");
            return;
        }

        if (2 == request.getCmd()) {
            //配网指令 sn 始终为0
            request.setSn(0);
        } else if (isDefaultMac(request.getDevId())) {
            //如果devId 是默认值， 则sn使用时间戳 ， 并清除所有任务
            long sn = System.currentTimeMillis() % 0x0FFFFFF;
            // The modulus keeps the sn below 0x0FFFFFF; for example, a clock of 0x1000000 ms gives
            // sn 1. clearAll then drops every other task and cancels all timeouts before this one
            // is stored.
            request.setSn(sn);
            clearAll();

        } else {
            // Other devices draw the next value from the per-device counter, which SN-error
            // replies raise through setCount.
            long sn = NumberCounter.getInstance().nextValue(request.getDevId());
            request.setSn(sn);
        }

        long now = System.currentTimeMillis();
        // Restarts the scan once it is older than 20 s of its 30 s run: a send 25 s after the last
        // restart rescans and one 15 s after does not, so replies keep being heard during retries.
        if (now - lastScanTime > SCAN_DURATION - 10 * 1000) {
            //重新开启扫描
            lastScanTime = now;
            startScan();
        }

        L.d(TAG, "sendBeacon:  request  = " + request);

        // Only one request per mac is tracked: a resend replaces the previous task and cancels
        // its pending timeout.
        removeTask(request.getMac());
        tasks.put(request.getMac(), request);

        // Requests without a callback get no timeout, so they stay in tasks until they are
        // replaced, removed or cleared.
        if (request.getTransport() != null) {
            Runnable timeoutTask = createTimeoutTask(request);
            timeoutTasks.put(request.getMac(), timeoutTask);
            mHandler.postDelayed(timeoutTask, request.getDuration());
        }

        List<byte[]> frames = BleAdvCodec.buildFramesFromBytes(request.getCmd(), request.getMac(), request.getSn(), request.getParams(), request.getSecretKey());
        AdvertiseService.getInstance().setAdvertiseData(frames);
    }

    @Override
    public void onDeviceFounded(ScanLeBean bluetoothDevice) {
        // Only records that parseAdv accepted pass the scan filter, so the same record parses
        // again here.
        final BeaconRecvMessage msg = BleAdvCodec.parseAdv(bluetoothDevice.scanRecord);
        final BeaconRequest request = tasks.get(msg.getMac());
        // The pending task's secret key is applied to the message before validation, which checks
        // its cmd, sn and params; a message from a mac with no task is left as it is and then
        // rejected.
        if (request != null && !TextUtils.isEmpty(request.getSecretKey())) {
            BleAdvCodec.encryptPayload(msg, request.getSecretKey());
        }

        if (!isValidBeacon(msg)) {
            return;
        }

        L.i(TAG, "onReceiveBeacon , valid beacon = " + msg);
        // Recording the sn makes any later advertisement with the same or a lower sn fail
        // isValidBeacon, so repeated copies of one reply are handled once.
        NumberCounter.getInstance().setSavedValue(msg.getMac(), msg.getSn());

        handleBeaconMessage(msg);
    }

    private synchronized void handleBeaconMessage(BeaconRecvMessage message) {
        final int cmd = message.getCmd();
        final byte[] data = message.getParams();
        final BytePayload payload = new BytePayload(data);

        final BeaconRequest request = tasks.get(message.getMac());
        // The pong listener hears every valid reply for a pending task; a cmd 4 reply whose first
        // byte is 2 ends the task here, but only when a pong listener is set.
        if (pongListener != null && request != null) {
            pongListener.onPongReceived(message.getMac(), request.getDevId());
            if (4 == cmd && payload.firstByte() == 2) {
                // 绑定成功 移除任务
                removeTask(request.getMac());
                return;
            }
        }

        if (4 == cmd && payload.firstByte() == 0) {
            // 返回 SN error
            long sn = ByteUtil2.bytesToLong(payload.getData(), 1, 3);
            L.i(TAG, "SN ERROR :  mac = " + message.getMac() + "    sn = " + sn);
            long savedSn = NumberCounter.getInstance().getCount(message.getMac());
            if (savedSn < sn) {
                //更新SN后立即重发
                NumberCounter.getInstance().setCount(message.getMac(), sn + 1);

                if (request != null && request.getSnErrorRetryCount() > 0) {
                    request.setSnErrorRetryCount(request.getSnErrorRetryCount() - 1);
                    sendBeacon(request);
                }
            }
            return;
        }

        // Data reports go to the dp listener with the request's devId and sn, and the task stays
        // pending.
        if (6 == cmd) {
            if (dpListener != null && request != null) {
                dpListener.onDpUpload(request.getDevId(), request.getSn(), data);
            }
            return;
        }

        L.i(TAG, "handleBeaconMessage beacon =  " + message);
        BeaconRequest task = tasks.get(message.getMac());
        if (task == null) return;
        BeaconCallback callback = task.getTransport();
        if (callback != null) {
            // The callback decides completion: true removes the task and its timeout, while false
            // keeps waiting for further replies or the timeout.
            boolean result = callback.onMessage(cmd, payload);
            L.i(TAG, "handleBeaconMessage result =  " + result);
            if (result) {
                removeTask(message.getMac());
            }
        }
    }

    /**
     * The runnable fires after request.getDuration() ms on the main thread. With retries left, it
     * decrements the count and resends, and sendBeacon's removeTask replaces this runnable's entry
     * with a fresh one. At zero, it removes the task and reports a timeout through the callback.
     * For example, a timeout retry count of 2 gives three timed-out sends before the error.
     */
    private Runnable createTimeoutTask(BeaconRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                int timeoutRetry = request.getTimeoutRetryCount();
                if (timeoutRetry <= 0) {
                    timeoutTasks.remove(request.getMac());
                    tasks.remove(request.getMac());
                    notifyError(request, "error", "receive beacon timeout");
                    return;
                }
                L.i(TAG, "retry to send beacon request :" + request);
                request.setTimeoutRetryCount(--timeoutRetry);
                sendBeacon(request);
            }
        };
    }

    /**
     * 开启扫描
     */
    private void startScan() {
        TuyaBleScanner manager = TuyaBleScanner.newInstance(TuyaSdk.getApplication());
        manager.addScanRequest(getScanRequest());
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        TuyaBleScanner manager = TuyaBleScanner.newInstance(TuyaSdk.getApplication());
        manager.removeScanRequest(getScanRequest());
    }

    /**
     * Cancels every pending runnable on the handler, not only those tracked in timeoutTasks.
     */
    public synchronized void clearAll() {
        tasks.clear();
        timeoutTasks.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Keys are macs, as every caller passes. Removing the runnable as well keeps a stale timeout
     * from firing on a task that has already finished.
     */
    public synchronized void removeTask(String devId) {
        tasks.remove(devId);
        Runnable timeoutTask = timeoutTasks.remove(devId);
        if (timeoutTask != null) {
            mHandler.removeCallbacks(timeoutTask);
        }
    }

    private void notifyError(BeaconRequest request, String errorCode, String msg) {
        L.i(TAG, msg + ", " + " request = " + request);
        if (request == null) return;
        BeaconCallback callback = request.getTransport();
        if (callback != null) {
            request.getTransport().onError(errorCode, msg);
        }
    }

    /**
     * Built once and cached, so stopScan passes the same instance that startScan added; each scan
     * runs SCAN_DURATION and reports to this object.
     */
    private ScanRequest getScanRequest() {
        if (scanRequest == null) {
            scanRequest = new ScanRequest.Builder().setType(FilterTypeEnum.ADD)
                    .setDuration(SCAN_DURATION)
                    .setTag("BeaconScanner")
                    .setResponse(this)
                    .setScanFilter(new ScanFilter() {
                        // Only the beacons' own advertisements, the ones BleAdvCodec reads.
                        @Override
                        public boolean filter(ScanLeBean bean) {
                            return BleAdvCodec.parseAdv(bean.scanRecord) != null;
                        }

                        @Override
                        public boolean filterOnly(ScanLeBean bean) {
                            return false;
                        }
                    })
                    .build();
        }
        return scanRequest;
    }

    /**
     * Default devIds are those starting with ten F characters; null is not default.
     */
    private boolean isDefaultMac(String devId) {
        if (devId == null) return false;
        return devId.startsWith(DEFAULT_MAC_PREFIX);
    }

    /**
     * Accepts a message only when it has a positive cmd other than 1, a pending task for its mac,
     * an sn above the last one saved for that mac, and non-empty params.
     */
    private boolean isValidBeacon(BeaconRecvMessage message) {
        return message != null
                && 1 != message.getCmd()
                && message.getCmd() > 0
                && tasks.containsKey(message.getMac())
                && NumberCounter.getInstance().getSavedValue(message.getMac()) < message.getSn()
                && message.getParams() != null
                && message.getParams().length != 0;
    }

    @Override
    public void onScanStart() {
        L.d(TAG, "onScanStart() called");
    }

    @Override
    public void onScanCancel() {
        // Zeroing lastScanTime makes the next sendBeacon start a scan again.
        lastScanTime = 0;
        L.d(TAG, "onScanCancel() called");
    }

    @Override
    public void onScanStop() {
        lastScanTime = 0;
        L.d(TAG, "onScanStop() called");
    }
}
