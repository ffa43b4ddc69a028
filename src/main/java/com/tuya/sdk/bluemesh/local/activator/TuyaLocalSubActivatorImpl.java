/*
 * Holds the state that the per-device activation steps share: the queue of devices still to do,
 * the device in progress, the session key from its login, and the open login and notification
 * sessions. startActivator must run first, because it stores the proxy that the node-id and
 * registration steps call. doNext then takes devices from the queue until the queue is empty or
 * stopActivator sets the stop flag. Each step reports to one of mImpl's listeners rather than
 * calling the next step itself.
 */
package com.tuya.sdk.bluemesh.local.activator;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.bluemesh.local.builder.MeshLocalConfigBuilder;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFetchNodeIdCallback;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFinaleCallback;
import com.tuya.sdk.bluemesh.local.proxy.MeshActivatorProxy;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.bluetooth.BleLogin;
import com.tuya.sdk.bluetooth.BluetoothClientHolder;
import com.tuya.sdk.bluetooth.MeshCallbacks;
import com.tuya.sdk.bluetooth.NotificationSession;
import com.tuya.sdk.bluetooth.ResetMeshAction;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.tuyamesh.blemesh.action.ResetMeshAddressAction;
import com.tuya.sdk.tuyamesh.blemesh.builder.ResetCommandBuilder;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activates found classic mesh devices one after another. For each: connect and log in with the
 * origin mesh name and password, take the device's auth key and uuid from its notifications, get
 * its node id (through the proxy) and set it as its mesh address, move it to the target mesh name
 * and password, then register it (through the proxy). TuyaLocalActivatorImpl chains the steps;
 * a device that fails is reported and the next one starts. One time limit covers the whole run.
 */
public class TuyaLocalSubActivatorImpl implements ITuyaLocalActivator, ITuyaLocalActivitorOperator {

    /**
     * Supplies the origin and target mesh credentials, the time limit in seconds, the device list
     * and the listener.
     */
    private final MeshLocalConfigBuilder mBuilder;
    private final TuyaLocalActivatorImpl mImpl;
    /**
     * A copy of the builder's device list, or an empty list when the builder has none; doNext
     * consumes it from the front, and the builder's own list is left untouched.
     */
    private final List<SearchDeviceBean> mQueue;
    /**
     * Runs on the main looper and is used only to post and cancel mTimeout.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MeshActivatorProxy mProxy;
    /**
     * The device being activated; the connect callback compares its bean against this to drop
     * answers meant for an earlier device.
     */
    private SearchDeviceBean mCurrent;
    /**
     * Set by the current device's login; the notification, address and name/password steps all
     * pass it on, so they can only work after login has succeeded.
     */
    private byte[] mSessionKey;
    private BleLogin mLogin;
    private NotificationSession mNotification;
    /**
     * Set by stopActivator and cleared by startActivator; doNext and the connect callback check
     * it.
     */
    private boolean mStopped;

    /**
     * Fires once if the whole run outlasts the builder's limit: it reports code 20021 against
     * whichever device is current, finishes the listener, then stops everything.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            IBlueMeshLocalActivatorListener listener = mBuilder.getListener();
            if (listener != null) {
                listener.onError(mCurrent, "20021", "time out");
                listener.onFinish();
            }
            stopActivator();
        }
    };

    public TuyaLocalSubActivatorImpl(MeshLocalConfigBuilder builder) {
        mBuilder = builder;
        mQueue = new ArrayList<>(builder.getSearchDeviceBeans() == null
                ? new ArrayList<SearchDeviceBean>() : builder.getSearchDeviceBeans());
        // mImpl receives this object, which implements the operator interface with the do* steps,
        // together with the builder's listener.
        mImpl = new TuyaLocalActivatorImpl(this, builder.getListener());
    }

    @Override
    public void startActivator(MeshActivatorProxy meshActivatorProxy) {
        mProxy = meshActivatorProxy;
        // Clearing the flag lets a run that was stopped be started again.
        mStopped = false;
        mHandler.removeCallbacks(mTimeout);
        // The limit is given in seconds: getTimeOut() of 60 schedules mTimeout after 60 * 1000L =
        // 60000 ms. Any earlier timer is removed just above, so a restarted run keeps only one.
        mHandler.postDelayed(mTimeout, mBuilder.getTimeOut() * 1000L);
        doNext();
    }

    @Override
    public void stopActivator() {
        // The flag is set first, so any later doNext or connect answer does nothing.
        mStopped = true;
        mHandler.removeCallbacks(mTimeout);
        stopLogin();
        cancelAuthNotify();
        mImpl.onDestory();
    }

    /**
     * Both SIG mesh listener methods are empty here, and the listener passed in is not kept.
     */
    @Override
    public void registerSigMeshNotifyListener(SigMeshNotifyListener listener) {
    }

    @Override
    public void unRegisterSigMeshNotifyListener() {
    }

    @Override
    public void doNext() {
        // After a stop, a step that completes late must not start another device.
        if (mStopped) {
            return;
        }
        // An empty queue ends the run: the timeout is cancelled so it cannot report an error
        // afterwards, and onFinish is called.
        if (mQueue.isEmpty()) {
            mHandler.removeCallbacks(mTimeout);
            if (mBuilder.getListener() != null) {
                mBuilder.getListener().onFinish();
            }
            return;
        }
        // Devices are activated one at a time in list order; step message 210025 marks the start
        // of each one.
        mCurrent = mQueue.remove(0);
        if (mBuilder.getListener() != null) {
            mBuilder.getListener().onStepMessage(mCurrent, "210025");
        }
        doConnectAndLogin(mCurrent);
    }

    private static BluetoothClient client() {
        return BluetoothClientHolder.getInstance().getBluetoothClient();
    }

    /** The name or password, padded with zeros to 16 bytes. */
    private static byte[] pad16(String value) {
        // Arrays.copyOf pads a short value with zero bytes and cuts a long one to 16: "abc" gives
        // 3 bytes followed by 13 zeros, and null gives 16 zeros.
        return Arrays.copyOf(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8), 16);
    }

    @Override
    public void doConnectAndLogin(final SearchDeviceBean bean) {
        // Allows 3 connect retries with a 4000 ms timeout, then 2 service-discovery retries with a
        // 5000 ms timeout.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(4000)
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(5000)
                .build();
        client().connect(bean.getMacAdress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // Ignores an answer for a device that is no longer current, or one that arrives
                // after a stop.
                if (bean != mCurrent || mStopped) {
                    return;
                }
                // A non-zero code means the connection failed; it is reported as 20019 with the
                // code appended, so code 1 gives "connect fail 1".
                if (code != 0) {
                    mImpl.getConnectAndLoginListener().onFail(bean, "20019", "connect fail " + code);
                    return;
                }
                mImpl.getConnectAndLoginListener().onStep(bean, "20018");
                // Logs in with the origin mesh name and password that the device still holds; on
                // success the session key is kept for the later steps.
                mLogin = new BleLogin(pad16(mBuilder.getOriginMeshName()), pad16(mBuilder.getOriginMeshPassword()),
                        new BleLogin.LoginCallback() {
                            @Override
                            public void onSuccess(byte[] sessionKey) {
                                mSessionKey = sessionKey;
                                mImpl.getConnectAndLoginListener().onSuccess(bean, false);
                            }

                            @Override
                            public void onFailure(String code, String msg) {
                                mImpl.getConnectAndLoginListener().onFail(bean, "20011", msg);
                            }
                        });
                // The login runs over the connection just opened and is addressed by the device's
                // MAC.
                mLogin.login(bean.getMacAdress());
            }
        });
    }

    @Override
    public void stopLogin() {
        // Works whether or not a login is open or a device is current, because each part is
        // checked separately.
        if (mLogin != null) {
            mLogin.clearCallback();
            mLogin = null;
        }
        if (mCurrent != null) {
            // Disconnects the current device even when its login never started.
            client().disconnect(mCurrent.getMacAdress());
        }
    }

    /**
     * The device sends its auth key and uuid in segments, one in the ten parameter bytes of each
     * notification (bytes 10-19), once its notifications are on and asked for (a single 1).
     */
    @Override
    public void doObtainAuthKeyUuid() {
        // The device is captured now, so these callbacks keep reporting for it even after mCurrent
        // moves on.
        final SearchDeviceBean bean = mCurrent;
        // A fresh parser for each device collects segments across notifications; only a non-null
        // parse result is reported as success.
        final AuthKeyUUIDParser parser = new AuthKeyUUIDParser();
        mNotification = new NotificationSession(bean.getMacAdress(), mSessionKey, new NotificationSession.NotifyCallback() {
            @Override
            public void onEnabled() {
                mNotification.sendKeepAlive();
            }

            @Override
            public void onData(byte[] value) {
                // A notification under 20 bytes cannot hold the full parameter field, so it is
                // skipped instead of being handed to copyOfRange.
                if (value == null || value.length < 20) {
                    return;
                }
                parser.addSegment(Arrays.copyOfRange(value, 10, 20));
                AuthKeyUUIDParser.AuthKeyInfo info = parser.parseAuthKey();
                if (info != null) {
                    mImpl.getObtainAuthKeyListerer().onSuccess(bean, info);
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                mImpl.getObtainAuthKeyListerer().onFail(bean, "20013", msg);
            }

            @Override
            public void onSuccess() {
            }
        });
        // Enabling notifications starts the exchange; everything after that happens in the
        // callbacks above.
        mNotification.enableNotify();
    }

    @Override
    public void cancelAuthNotify() {
        // Clears the callback and drops the session; it does nothing when no session is open.
        if (mNotification != null) {
            mNotification.clearCallback();
            mNotification = null;
        }
    }

    @Override
    public void doResetAddress() {
        final SearchDeviceBean bean = mCurrent;
        // The node id comes from the proxy. The device gets that id as its mesh address both on
        // the bean and, through the reset command, on the device itself.
        mProxy.registCustomCodeForFetchNodeId(bean, new CustomCodeForFetchNodeIdCallback() {
            @Override
            public void notifyCompleteNodeId(int nodeId) {
                // The id is stored on the bean before the command is sent, so the bean holds it
                // even if the command fails.
                bean.setMeshAddress(nodeId);
                new ResetCommandBuilder()
                        .setMacAddress(bean.getMacAdress())
                        .setSessionKey(mSessionKey)
                        .setVendorId(bean.getVendorId())
                        .setMeshAddress(nodeId)
                        .setResetCommandAction(new ResetMeshAddressAction.IResetMeshAction() {
                            @Override
                            public void onSuccess() {
                                mImpl.getResetMeshDevAddressCallback().onSuccess(bean);
                            }

                            @Override
                            public void onFailure(String code, String msg) {
                                // A failed command is reported as 20015, whereas a proxy error
                                // below passes its own code and message through unchanged.
                                mImpl.getResetMeshDevAddressCallback().onFail(bean, "20015", msg);
                            }
                        })
                        .build()
                        .resetMeshAddress();
            }

            @Override
            public void onError(String code, String msg) {
                mImpl.getResetMeshDevAddressCallback().onFail(bean, code, msg);
            }
        });
    }

    @Override
    public void doResetNameAndPassword() {
        final SearchDeviceBean bean = mCurrent;
        // Moves the device to the target mesh: the target name and password, each padded to 16
        // bytes, are sent together with the session key from the origin login.
        new ResetMeshAction(bean.getMacAdress(), pad16(mBuilder.getTargetMeshName()), pad16(mBuilder.getTargetMeshPassword()),
                null, mSessionKey, new MeshCallbacks.SendCallback() {
            @Override
            public void onFailure(String code, String msg) {
                // A failure of the name and password change is reported as 20017.
                mImpl.getResetNameAndPasswordCallback().onFail(bean, "20017", msg);
            }

            @Override
            public void onSuccess() {
                mImpl.getResetNameAndPasswordCallback().onSuccess(bean);
            }
        }).sendEncryptedKeys();
    }

    @Override
    public void doSubLocalConfigSuccess(final SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUuid) {
        // Registers the device through the proxy, with an empty string as the third argument; the
        // outcome goes to mImpl.dealSuccess or dealFail for this device.
        mProxy.registCustomCodeForFinale(searchDeviceBean, authKeyUuid, "", new CustomCodeForFinaleCallback() {
            @Override
            public void onComplete() {
                mImpl.dealSuccess(searchDeviceBean);
            }

            @Override
            public void onError(String code, String msg) {
                mImpl.dealFail(searchDeviceBean, code, msg);
            }
        });
    }

    /** A sub-device has no Wi-Fi step. */
    @Override
    public void doConfigWifiInfo(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUuid) {
    }

    /**
     * Also empty; the only registration in this class happens in doSubLocalConfigSuccess.
     */
    @Override
    public void doWifiLocalConfigSuccess(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyUuid, String searchCode) {
    }
}
