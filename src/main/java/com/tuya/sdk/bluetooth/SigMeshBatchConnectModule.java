/*
 * Connects to the first usable device from a search result and brings it to the point where it
 * delivers notifications. onDevicesFound starts with the first entry; the connector's
 * onDeviceChecked leads to an MTU request for 517 after 500 ms, and when that succeeds fast
 * notifications are enabled after 1000 ms, whose success reports onConnected. Every failure, and
 * the 30-second timeout armed for each device, moves on to the next entry through
 * retryAfterConnectFail, which gives up after MAX_RETRY_COUNT attempts. All steps run on one
 * main-looper handler, so clearing its queue cancels both the timeout and any pending step.
 * Notification payloads go to notifyCallback.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;

import java.util.List;

public class SigMeshBatchConnectModule implements ConnectResultListener, SigMeshSearchCallback {

    public static final String TAG = "SigMeshBatchConnectModule";
    public List<SigMeshSearchDeviceBean> deviceList;
    public SigMeshConnector mSigMeshConnector;
    public DataCallback notifyCallback;
    public ResultCallback resultCallback;
    /**
     * Index in deviceList of the device being tried; each new device list sets it back to 0.
     */
    public int retryIndex = 0;
    /**
     * With 2, at most the first two devices are tried: index 1 is attempted, and reaching index 2
     * ends with an error.
     */
    public static final int MAX_RETRY_COUNT = 2;
    public static final int CONNECT_TIMEOUT_MS = 30000;
    public SearchDeviceBean currentDevice = null;
    /**
     * Set by onDestroy and cleared by onDevicesFound; while it is set, the next failure ends the
     * run instead of moving on.
     */
    public boolean stop = false;

    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fires 30 s after connectDevice unless a success or failure path clears the handler first,
     * and counts as one failed attempt.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            retryAfterConnectFail("error", "connect timeout");
        }
    };

    @Override
    public void onDestroy() {
        // With callbacks nulled and the queue cleared, pending timers and late results no longer
        // reach the caller.
        stop = true;
        handler.removeCallbacksAndMessages(null);
        resultCallback = null;
        notifyCallback = null;
        if (mSigMeshConnector != null) {
            mSigMeshConnector.onDestroy();
            mSigMeshConnector = null;
        }
    }

    public interface ResultCallback {
        void onConnected(SearchDeviceBean connectedBeans);

        void onError(String errorCode, String errorMsg);
    }

    public interface DataCallback {
        void onData(byte[] data);

        void onFinished();
    }


    public SigMeshBatchConnectModule(DataCallback notifyCallback, ResultCallback resultCallback) {
        this.notifyCallback = notifyCallback;
        this.resultCallback = resultCallback;

    }

    // 连接失败时尝试列表中的下一个设备,超过次数后回调失败
    private void retryAfterConnectFail(String errorCode, String errorMsg) {
        // After success or a final error the result callback is null, so later failures only
        // signal onFinished and never retry.
        if (resultCallback == null) {
            if (notifyCallback != null) {
                notifyCallback.onFinished();
            }
            return;
        }
        L.d(TAG, "retryAfterConnectFail() called with: code = [" + errorCode + "], msg = [" + errorMsg + "]offsetIndex = " + retryIndex);
        retryIndex++;
        // Example with three devices: the first failure makes retryIndex 1 and connects entry 1;
        // the second makes it 2, which reaches MAX_RETRY_COUNT and reports the error. With a
        // single device, the size check ends the run at index 1.
        if (stop || retryIndex >= MAX_RETRY_COUNT || deviceList.size() <= retryIndex) {
            handler.removeCallbacksAndMessages(null);
            if (resultCallback != null) {
                resultCallback.onError(errorCode, errorMsg);
                resultCallback = null;
            }
            // onDestroy then drops the connector and both callbacks, so nothing more is delivered.
            onDestroy();
        } else {
            SigMeshSearchDeviceBean deviceBean = deviceList.get(retryIndex);
            connectDevice(deviceBean);
        }
    }

    private void connectDevice(SigMeshSearchDeviceBean deviceBean) {
        // Clearing the queue first cancels the previous device's timeout and any pending MTU or
        // notification step before a fresh 30 s timeout is armed.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeoutTask, CONNECT_TIMEOUT_MS);
        // Any earlier connector is destroyed so that only one connection attempt is live.
        if (mSigMeshConnector != null) {
            mSigMeshConnector.onDestroy();
            mSigMeshConnector = null;
        }
        mSigMeshConnector = new SigMeshConnector(this);
        // This module is both the connector's owner argument and its result listener, so
        // onDeviceChecked and onDeviceError arrive here.
        mSigMeshConnector.setResultCallback(this);
        L.d(TAG, "startConnectDevice:bean  = " + deviceBean.getMacAdress());
        mSigMeshConnector.setDeviceAndConnect(deviceBean);
    }

    private void configureMtu(String macAddress) {
        // Asks for an MTU of 517; the granted value is stored in the shared manager before
        // notifications are enabled.
        MtuRequest mtuRequest = new MtuRequest(macAddress,
                517,
                new MtuRequest.MtuCallback() {
                    @Override
                    public void onSuccess(Integer mtu) {
                        L.i(TAG, "----prepare4----mtuConfig  mtu = " + mtu);
                        SigMeshLocalManager.getInstance().setMtu(mtu);
                        enableNotifications();
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        retryAfterConnectFail( errorCode,  errorMsg);
                    }
                });
        // The request is delayed 500 ms on the handler, so a new connectDevice or onDestroy
        // cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mtuRequest.requestMtu();
            }
        }, 500);
    }

    private void enableNotifications() {
        SigMeshNotificationHandler notificationHandler = new SigMeshNotificationHandler(
                currentDevice.getMacAdress(),
                new SigMeshNotificationHandler.MeshDataCallback() {
                    @Override
                    public void onNotify(byte[] pdu) {
                        L.d(TAG, "Notify onUnSecretNotify pdu --> " + ByteUtils8.toHexString(pdu, ":"));
                        if (notifyCallback != null) {
                            notifyCallback.onData(pdu);
                        }
                    }

                    @Override
                    public void onEnableSuccess(String type) {
                        L.i(TAG, "----prepare6----enableNotificationSuccess: type = " + type);
                        // Only the fast type completes the connection: it clears the timeout and
                        // reports the device once, nulling the callback so repeats are ignored.
                        if (TextUtils.equals(type, SigMeshNotificationHandler.FAST_TYPE)) {
                            handler.removeCallbacksAndMessages(null);
                            if (resultCallback != null) {
                                resultCallback.onConnected(currentDevice);
                                resultCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        retryAfterConnectFail( errorCode,  errorMsg);
                    }
                });
        // Enabling runs 1000 ms later on the same handler, so clearing the queue also cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //初始化通知的特征值
                L.i(TAG, "----prepare5----enableFastProvisionNotification");
                notificationHandler.enableFast();
            }
        }, 1000);
    }

    @Override
    public void onDevicesFound(List<SigMeshSearchDeviceBean> deviceList) {
        // A new list clears the stop flag so that retries can move on again.
        stop = false;
        this.deviceList = deviceList;
        // A null or empty list reports an error at once, and no timeout is armed.
        if (deviceList == null || deviceList.size() == 0) {
            if (resultCallback != null) {
                resultCallback.onError("error", "device list is empty");
                resultCallback = null;
            }
        } else {
            retryIndex = 0;
            SigMeshSearchDeviceBean deviceBean = deviceList.get(0);
            connectDevice(deviceBean);
        }
    }

    @Override
    public void onDeviceFound(SearchDeviceBean searchDeviceBean, String stepCode) {
        L.d(TAG, "onStep() address = [" + searchDeviceBean.getMacAdress() + "], stepCode = [" + stepCode + "]");
    }

    @Override
    public void onDeviceChecked(SearchDeviceBean searchDeviceBean, boolean isReConnect) {
        L.i(TAG, "----prepare3----connectDevice: onSuccess = " + searchDeviceBean.getMacAdress() + ", isReConnect = " + isReConnect);
        // Stored so that the notification setup and onConnected use the device that passed the
        // check.
        currentDevice = searchDeviceBean;
        configureMtu(currentDevice.getMacAdress());
    }

    @Override
    public void onGattServices(List<BleGattService> pdu) {
        L.d(TAG, "onServerFound: ");
    }

    @Override
    public void onDeviceError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
        L.e(TAG, "onFail() called with: searchDeviceBean = [" + searchDeviceBean.getMacAdress() + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        retryAfterConnectFail( errorCode,  errorMsg);
    }
}
