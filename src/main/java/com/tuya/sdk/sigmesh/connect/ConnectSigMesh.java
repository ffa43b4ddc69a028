/*
 * Drives one BLE connection to one mesh device through the shared BluetoothClient and reports to
 * an IConnectAndLoginListener. connectDevice stores the device and calls doConnect, which
 * registers a status listener and then either reports an existing connection at once or starts a
 * connect with retries. doReConnect tears the link down and runs doConnect again later on a
 * main-thread handler. The isConnected flag is shared by the status listener and the
 * already-connected path, so onSuccess fires once per connection. stopLogin cancels pending
 * handler work and disconnects.
 */
package com.tuya.sdk.sigmesh.connect;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.tuyamesh.blemesh.BlueMeshClient;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshLog;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class ConnectSigMesh {
    private static final String TAG = "ConnectSigMesh";
    /**
     * Main-looper handler for the delayed disconnect and reconnect steps of doReConnect; stopLogin
     * clears it, which cancels steps not yet run.
     */
    private Handler mHandler;

    /**
     * Replaces the callback given to the constructor; later events go only to the new one.
     */
    public void setConnectStatusListener(IConnectAndLoginListener callback) {
        this.mCallback = callback;
    }

    private SearchDeviceBean mSearchBean;
    private BleConnectStatusListener mConnectStatusListener;
    private BluetoothClient mClient;
    private IConnectAndLoginListener mCallback;
    /**
     * Set by doReConnect and cleared by connectDevice; it is passed to onSuccess and selects four
     * connect retries instead of three.
     */
    private boolean isReConnect;
    /**
     * Set on the first connected report and cleared on a break, before each connect and in
     * stopLogin; it keeps onSuccess from firing twice and decides whether a lost link reaches
     * onFail.
     */
    private boolean isConnected = false;

    public ConnectSigMesh(IConnectAndLoginListener callback) {
        mClient = BlueMeshClient.getInstance().getClient();
        mCallback = callback;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Resets isReConnect so a fresh connection uses three retries. A null device goes to onFail
     * with a null device and stops before the client is touched.
     */
    public void connectDevice(SearchDeviceBean searchDeviceBean) {
        mSearchBean = searchDeviceBean;
        isReConnect = false;
        if (searchDeviceBean == null) {
            MeshLog.e(TAG, "searchDeviceBean is null");
            mCallback.onFail(null, "20019", "searchDeviceBean is null");
            return;
        }
        doConnect();
    }

    /**
     * Does nothing before a device has been set.
     */
    public void doRefreshCache() {
        if (mSearchBean == null) {
            return;
        }
        MeshLog.e(TAG, "doRefreshCache");
        mClient.refreshCache(mSearchBean.getMacAdress());
    }

    public void discoveryServices(BlueMeshAction.IAction action) {
        if (mSearchBean == null) {
            return;
        }
        MeshLog.e(TAG, "doDiscoveryServices");
        // Result code 0 calls action.onSuccess; any other code goes to onFailure as a string, so 5
        // becomes "5". With a null action the result is dropped.
        mClient.discoveryServices(mSearchBean.getMacAdress(), new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (action != null) {
                    if (code != 0) {
                        MeshLog.e(TAG, "discoveryServices fail");
                        action.onFailure(String.valueOf(code), "discoveryServices fail");
                    } else {
                        MeshLog.e(TAG, "discoveryServices success");
                        action.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * A null device is reported through onFail and nothing else runs.
     */
    public void doReConnect() {
        if (mSearchBean == null) {
            MeshLog.e(TAG, "searchDeviceBean is null");
            mCallback.onFail(null, "20019", "searchDeviceBean is null");
            return;
        }
        // Clearing isConnected and unregistering the old listener keep the forced disconnect below
        // from reaching onFail as a break.
        isReConnect = true;
        isConnected = false;
        unRegisterConnectStatusListener();
        mClient.refreshCache(mSearchBean.getMacAdress());
        // The disconnect runs at 500 ms and the new connect at 3000 ms, both on mHandler, so
        // calling stopLogin before 3000 ms prevents the reconnect.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mClient.disconnect(mSearchBean.getMacAdress());
            }
        }, 500);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        }, 3000);
    }

    private void doConnect() {
        isConnected = false;
        // A new listener is built on every call and overwrites the field, so
        // unRegisterConnectStatusListener removes only the most recent one.
        mConnectStatusListener = new BleConnectStatusListener() {

            @Override
            public void onConnectStatusChanged(String mac, int status) {
                MeshLog.e(TAG, "onConnectStatusChanged: " + mac + " status: " + status);
                // 16: connected
                if (status == BluetoothClient.STATUS_CONNECTED) {
                    MeshLog.d(TAG, "connect onSuccess");
                    // Repeated connected events notify only once, because isConnected is already
                    // true after the first.
                    if (!isConnected) {
                        mCallback.onStep(mSearchBean, "20018");
                        mCallback.onSuccess(mSearchBean, isReConnect);
                    }
                    isConnected = true;
                } else if (isConnected) {
                    MeshLog.e(TAG, "unknow error connect break off");
                    mCallback.onFail(mSearchBean, "210035", "connect break off");
                    isConnected = false;
                }
            }
        };
        int connectTry;
        int connectTimeOut;
        // A reconnect allows four connect attempts and a first connect three, each with a 4000 ms
        // timeout.
        if (isReConnect) {
            connectTry = 4;
            connectTimeOut = 4000;
        } else {
            connectTry = 3;
            connectTimeOut = 4000;
        }
        // The listener is registered before connecting, so status changes during the attempt are
        // seen.
        mClient.registerConnectStatusListener(mSearchBean.getMacAdress(), mConnectStatusListener);
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(connectTry)
                .setConnectTimeout(connectTimeOut)   // 单位：毫秒
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(5000)  // 单位：毫秒
                .build();
        // 2: device already connected
        if (BlueMeshClient.getInstance().getClient().getConnectStatus(mSearchBean.getMacAdress().toUpperCase()) == 2) {
            // On this path connect is skipped, so onServerFound is not called; the status lookup
            // uses the upper-cased MAC.
            MeshLog.d(TAG, "already connect success just notify");
            if (!isConnected) {
                mCallback.onStep(mSearchBean, "20018");
                mCallback.onSuccess(mSearchBean, isReConnect);
            }
            isConnected = true;
        } else {
            mClient.connect(mSearchBean.getMacAdress(), options, new BleConnectResponse() {

                @Override
                public void onResponse(int code, BleGattProfile data) {
                    MeshLog.e(TAG, "connect response: " + code);
                    // A failed connect also unregisters the listener. On success the discovered
                    // GATT services go to onServerFound, while onSuccess comes from the status
                    // listener.
                    if (code != 0) {
                        mCallback.onFail(mSearchBean, "20019", "connect fail " + code);
                        unRegisterConnectStatusListener();
                    } else {
                        MeshLog.e(TAG, "service size: " + data.getServices().size());
                        mCallback.onServerFound(data.getServices());
                    }
                }
            });
        }
    }

    public void unRegisterConnectStatusListener() {
        // Does nothing when no device was set or doConnect never ran.
        if (mSearchBean == null || mConnectStatusListener == null) {
            return;
        }
        mClient.unregisterConnectStatusListener(mSearchBean.getMacAdress(), mConnectStatusListener);
    }

    /**
     * Removes all pending handler work, including a pending reconnect, clears isConnected and,
     * when a device was set, unregisters the listener before disconnecting so the disconnect does
     * not reach onFail.
     */
    public void stopLogin() {
        MeshLog.d(TAG, "stopLogin");
        mHandler.removeCallbacksAndMessages(null);
        isConnected = false;
        if (mSearchBean != null) {
            MeshLog.d(TAG, "stopLogin mac: " + mSearchBean.getMacAdress());
            unRegisterConnectStatusListener();
            disconnect(mSearchBean.getMacAdress());
        }
    }

    private void disconnect(String mac) {
        // An empty MAC is ignored; otherwise the cache is refreshed right after the disconnect.
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        mClient.disconnect(mac);
        mClient.refreshCache(mac);
    }

    /**
     * Has the same effect as stopLogin.
     */
    public void onDestroy() {
        MeshLog.d(TAG, "onDestroy");
        stopLogin();
    }

    /**
     * Reports the flag kept from callbacks; it does not query the client.
     */
    public boolean isConnect() {
        return isConnected;
    }
}
