/*
 * Connects to the first usable device from a candidate list and prepares it for fast provisioning.
 * Each attempt creates a ConnectSigMesh, and a connect success leads to an MTU request, then
 * enabling the fast-provision notification. A failure or the 30 s timeout moves on to the next
 * device. Only the first TRY_DEVICE_COUNT devices are tried, and then onModuleFail is sent.
 * componentCallback gets one final result and is then set to null; later failures go to
 * componentNotification.onConnectBreak instead. All delays and the timeout share one main-thread
 * handler, so clearing it cancels every pending step.
 */
package com.tuya.sdk.sigmesh.fast;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.MtuConfigAction;
import com.tuya.sdk.sigmesh.action.SigMeshNotificationAction;
import com.tuya.sdk.sigmesh.connect.ConnectSigMesh;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;

import java.util.List;

public class FastSigMeshConnectModule implements IConnectAndLoginListener, IFastMeshConnectModule {
    private static final String TAG = "SigMeshBatchConnectModule";
    /**
     * Caps attempts at two devices: with three devices, failures at index 0 and 1 end the module;
     * with one device, the first failure ends it.
     */
    private static final int TRY_DEVICE_COUNT = 2;
    /**
     * Per-device limit in ms, restarted for each device by startConnectDevice.
     */
    private static final int CONNECT_PER_TIME_OUT = 30000;
    private ComponentNotification componentNotification;
    /**
     * Null once a final result was sent or the module was destroyed; retryAfterConnectFail treats
     * null as "already finished" and reports a break instead.
     */
    private ComponentCallback componentCallback;
    private ConnectSigMesh mConnectMesh;
    private List<SigMeshSearchDeviceBean> deviceBeanList;
    private int offsetIndex = 0;
    private SearchDeviceBean mConnectedBean = null;
    private boolean isStop = false;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires when a device has not reached notification success within CONNECT_PER_TIME_OUT.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            retryAfterConnectFail("error", "connect timeout");
        }
    };

    public interface ComponentNotification {
        void onUnSecretNotify(byte[] pdu);

        void onConnectBreak();
    }

    public interface ComponentCallback {
        void onConnectAndNotificationSuccess(SearchDeviceBean connectedBean);

        void onModuleFail(String code, String msg);
    }

    public FastSigMeshConnectModule(ComponentNotification componentNotification, ComponentCallback componentCallback) {
        this.componentNotification = componentNotification;
        this.componentCallback = componentCallback;
    }

    @Override
    public void startConnectModule(List<SigMeshSearchDeviceBean> deviceBeanList) {
        // Clears the stop flag left by an earlier onDestroy, so the module can be started again.
        this.isStop = false;
        this.deviceBeanList = deviceBeanList;
        // An empty or null list fails at once; the callback is cleared so no second result is
        // sent.
        if (this.deviceBeanList == null || this.deviceBeanList.size() == 0) {
            if (componentCallback != null) {
                componentCallback.onModuleFail("error", "device list is empty");
                componentCallback = null;
            }
        } else {
            this.offsetIndex = 0;
            startConnectDevice(deviceBeanList.get(offsetIndex));
        }
    }

    private void retryAfterConnectFail(String code, String msg) {
        // After a final result, a failure means a link that had been set up was lost, so it is
        // passed on as onConnectBreak.
        if (componentCallback == null) {
            if (componentNotification != null) {
                componentNotification.onConnectBreak();
            }
            return;
        }
        L.d(TAG, "retryAfterConnectFail() called with: code = [" + code + "], msg = [" + msg + "]offsetIndex = " + offsetIndex);
        offsetIndex++;
        // Moves on only while not stopped, below the attempt cap and inside the list; otherwise
        // the failure goes out as the final result and the module destroys itself.
        if (!isStop && offsetIndex < TRY_DEVICE_COUNT && deviceBeanList.size() > offsetIndex) {
            startConnectDevice(deviceBeanList.get(offsetIndex));
        } else {
            mHandler.removeCallbacksAndMessages(null);
            if (componentCallback != null) {
                componentCallback.onModuleFail(code, msg);
                componentCallback = null;
            }
            onDestroy();
        }
    }

    private void startConnectDevice(SigMeshSearchDeviceBean bean) {
        // Clearing the handler drops the timeout and any pending MTU or notify step of the earlier
        // device before the new 30 s timeout is posted.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(connectTimeoutRunnable, CONNECT_PER_TIME_OUT);
        // The earlier connection is torn down first, so only one ConnectSigMesh is active.
        if (mConnectMesh != null) {
            mConnectMesh.onDestroy();
            mConnectMesh = null;
        }
        mConnectMesh = new ConnectSigMesh(this);
        mConnectMesh.setConnectStatusListener(FastSigMeshConnectModule.this);
        L.d(TAG, "startConnectDevice:bean  = " + bean.getMacAdress());
        mConnectMesh.connectDevice(bean);
    }

    @Override
    public void onDestroy() {
        // isStop stops any further retries, and the nulled callbacks silence results that arrive
        // later.
        isStop = true;
        this.mHandler.removeCallbacksAndMessages(null);
        this.componentCallback = null;
        this.componentNotification = null;
        if (mConnectMesh != null) {
            mConnectMesh.onDestroy();
            mConnectMesh = null;
        }
    }

    @Override
    public void onStep(SearchDeviceBean searchDeviceBean, String stepCode) {
        L.d(TAG, "onStep() address = [" + searchDeviceBean.getMacAdress() + "], stepCode = [" + stepCode + "]");
    }

    @Override
    public void onSuccess(SearchDeviceBean searchDeviceBean, boolean isReConnect) {
        L.i(TAG, "----prepare3----connectDevice: onSuccess = " + searchDeviceBean.getMacAdress() + ", isReConnect = " + isReConnect);
        // Stored for openNotify and the final success report.
        mConnectedBean = searchDeviceBean;
        mtuConfig(searchDeviceBean.getMacAdress());
    }

    @Override
    public void onServerFound(List<BleGattService> service) {
        L.d(TAG, "onServerFound: ");
    }

    @Override
    public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
        L.e(TAG, "onFail() called with: searchDeviceBean = [" + searchDeviceBean.getMacAdress() + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        retryAfterConnectFail(errorCode, errorMsg);
    }

    private void mtuConfig(String macAddress) {
        // Requests an MTU of 517; the size granted is stored in SigMeshLocalManager before
        // notifications are opened.
        MtuConfigAction mtuAction = new MtuConfigAction(macAddress, 517, new MtuConfigAction.IMtuAction() {
            @Override
            public void onSuccess(Integer mtu) {
                L.i(TAG, "----prepare4----mtuConfig  mtu = " + mtu);
                SigMeshLocalManager.getInstance().setMtuSize(mtu);
                openNotify();
            }

            @Override
            public void onFailure(String code, String msg) {
                retryAfterConnectFail(code, msg);
            }
        });
        // The request is sent 500 ms later through mHandler, so a timeout or retry that clears the
        // handler cancels it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mtuAction.configMtu();
            }
        }, 500);
    }

    private void openNotify() {
        // Unencrypted PDUs are passed to componentNotification for as long as it is set, even
        // after success.
        SigMeshNotificationAction action = new SigMeshNotificationAction(mConnectedBean.getMacAdress(), new SigMeshNotificationAction.INotificationAction() {
            @Override
            public void onSuccess() {
                //sgigMesh 不处理
            }

            /**
             * 无加密的包
             */
            @Override
            public void onUnSecretNotify(byte[] pdu) {
                L.d(TAG, "Notify onUnSecretNotify pdu --> " + ArraysUtils.bytesToHexString(pdu, ":"));
                if (componentNotification != null) {
                    componentNotification.onUnSecretNotify(pdu);
                }
            }

            @Override
            public void enableNotificationSuccess(String type) {
                L.i(TAG, "----prepare6----enableNotificationSuccess: type = " + type);
                // Only the fast-provision notification type finishes the connect: it cancels the
                // timeout and sends the success result once.
                if (TextUtils.equals(type, SigMeshNotificationAction.NOTIGY_FAST_PROVISION_TYPE)) {
                    mHandler.removeCallbacksAndMessages(null);
                    if (componentCallback != null) {
                        componentCallback.onConnectAndNotificationSuccess(mConnectedBean);
                        componentCallback = null;
                    }
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                retryAfterConnectFail(code, msg);
            }
        });

        // Enabled 1000 ms later on mHandler, so clearing the handler cancels it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i(TAG, "----prepare5----enableFastProvisionNotification");
                action.enableFastProvisionNotification();
            }
        }, 1000);
    }

}
