/*
 * Keeps the state of the device being activated and turns each step's callback into the next
 * operator call. mCurrentBean marks the device in progress, and late notification callbacks are
 * checked against it; mEndedBean keeps one device from being ended twice. Ending a device, on
 * failure or success, closes the notification, stops the login, reports to the listener and posts
 * doNext on the main looper, so devices are handled one after another. initCurrentConfigData has
 * to be called before the connection reaches service discovery, or that stage does nothing.
 */
package com.tuya.sdk.sigmesh.activator;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.bluemesh.local.activator.IBlueMeshLocalActivatorListener;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.MtuConfigAction;
import com.tuya.sdk.sigmesh.action.SigMeshNotificationAction;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.listener.SigMeshMessageNotifyListener;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.sigmesh.provisioner.IConfigAppKeyAddCallback;
import com.tuya.sdk.sigmesh.provisioner.IConfigCompositionCallback;
import com.tuya.sdk.sigmesh.provisioner.IConfigModelBindCallback;
import com.tuya.sdk.sigmesh.provisioner.IConfigModelPublicationCallback;
import com.tuya.sdk.sigmesh.provisioner.IConfigNetworkTransmitCallback;
import com.tuya.sdk.sigmesh.provisioner.IProvisioningPublicKeyCallback;
import com.tuya.sdk.sigmesh.provisioner.IProvisoningConfirmCallback;
import com.tuya.sdk.sigmesh.provisioner.IProvisoningInviteCallback;
import com.tuya.sdk.sigmesh.provisioner.IProvisoningRandomConfirmCallback;
import com.tuya.sdk.sigmesh.provisioner.IProvisoningSendDataCallback;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.utils.MeshLog;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The steps of one device's provisioning, as callbacks: each step's success starts the next one on
 * the operator, each failure ends the device in its error. It opens the device's notifications
 * (provisioning before the data is sent, proxy after the reconnect) and hands provisioning PDUs
 * and decrypted mesh messages to the states' listeners.
 */
public class TuyaSigMeshProvisioningImpl {
    public static final String TAG = "TuyaSigMeshProvisioningImpl";
    /**
     * Requested after service discovery. The size the stack agrees to is stored in
     * SigMeshLocalManager, where ProxyCommandAction reads it for its writes. If the request fails,
     * the stored size is left unchanged.
     */
    private static final int MTU = 517;

    protected ITuyaSigMeshProvisioningOperator mOperator;
    protected IBlueMeshLocalActivatorListener mCallback;
    /**
     * Bound to the main looper, so the delayed doNext calls run on the main thread; onDestory
     * removes any that are still pending.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Decrypts incoming network PDUs in onNotify; getMeshTransport returns this same instance.
     */
    private final MeshTransport mMeshTransport = new MeshTransport();
    /**
     * Copy-on-write lists let a listener be added while a notification is being dispatched; the
     * loop goes on over the old snapshot without a ConcurrentModificationException.
     */
    private final List<SigMeshNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final List<SigMeshMessageNotifyListener> mMessageListeners = new CopyOnWriteArrayList<>();
    /**
     * At most one notification action is held. It is cancelled before a new one is made and
     * whenever a device ends.
     */
    private SigMeshNotificationAction mNotification;
    /**
     * The device in progress. It is null between devices, after an end and after onDestory.
     */
    private SearchDeviceBean mCurrentBean;
    /**
     * The last device ended, compared by identity, so a second dealFail for it is dropped.
     */
    private SearchDeviceBean mEndedBean;

    public TuyaSigMeshProvisioningImpl(ITuyaSigMeshProvisioningOperator operator, IBlueMeshLocalActivatorListener callback) {
        this.mOperator = operator;
        this.mCallback = callback;
    }

    public MeshTransport getMeshTransport() {
        return mMeshTransport;
    }

    public void registNotifyListener(SigMeshNotifyListener listener) {
        mNotifyListeners.add(listener);
    }

    public void registNotifyMessageListener(SigMeshMessageNotifyListener listener) {
        mMessageListeners.add(listener);
    }

    /**
     * Must be called before service discovery, because onServerFound reads this field and returns
     * when it is null.
     */
    public void initCurrentConfigData(SearchDeviceBean searchDeviceBean) {
        mCurrentBean = searchDeviceBean;
    }

    /** Connected and its services found: a larger MTU, then the notifications of this stage. */
    private final IConnectAndLoginListener mConnectAndLoginListener = new IConnectAndLoginListener() {
        @Override
        public void onStep(SearchDeviceBean searchDeviceBean, String step) {
            step(searchDeviceBean, step);
        }

        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean, boolean isRetry) {
        }

        @Override
        public void onServerFound(List<BleGattService> gattServices) {
            // Copied to a final local so the MTU and notification callbacks keep acting on this
            // device even if mCurrentBean changes in the meantime.
            final SearchDeviceBean bean = mCurrentBean;
            if (bean == null) {
                return;
            }
            // Either result leads on to the notifications, so a refused MTU does not end the
            // device; only the size kept differs.
            new MtuConfigAction(bean.getMacAdress(), MTU, new MtuConfigAction.IMtuAction() {
                @Override
                public void onSuccess(Integer mtu) {
                    SigMeshLocalManager.getInstance().setMtuSize(mtu);
                    enableNotification(bean);
                }

                @Override
                public void onFailure(String code, String error) {
                    enableNotification(bean);
                }
            }).configMtu();
        }

        @Override
        public void onFail(SearchDeviceBean bean, String code, String errorMsg) {
            dealFail(bean, code, errorMsg);
        }
    };

    private void enableNotification(final SearchDeviceBean bean) {
        // Whether the bean already has a provisioned node picks the stage: proxy notifications and
        // the app key step, or provisioning notifications and the invite. The cast requires a
        // SigMeshSearchDeviceBean and throws ClassCastException for any other bean.
        final boolean provisioned = ((SigMeshSearchDeviceBean) bean).getProvisionedMeshNode() != null;
        closeNotification();
        mNotification = new SigMeshNotificationAction(bean.getMacAdress(), new SigMeshNotificationAction.INotificationAction() {
            @Override
            public void onUnSecretNotify(byte[] value) {
                onNotify(value);
            }

            @Override
            public void enableNotificationSuccess(String notifyType) {
                // Ignores a late success for a device that has ended or been replaced, since
                // dealFail and dealSuccess clear mCurrentBean and initCurrentConfigData swaps it.
                if (bean != mCurrentBean) {
                    return;
                }
                if (provisioned) {
                    mOperator.doAddAppKey();
                } else {
                    mOperator.doProvisioningInvite();
                }
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String code, String msg) {
                // The code given by the notification action is replaced by CONFIG_NOTIFY_ERROR;
                // only its message is passed on.
                dealFail(bean, MeshLocalActivatorCode.CONFIG_NOTIFY_ERROR, msg);
            }
        });
        if (provisioned) {
            mNotification.enableProxyNotification();
        } else {
            mNotification.enableProvisioningNotification();
        }
    }

    /** A provisioning PDU goes to the provisioning states, a network PDU to the config states. */
    private void onNotify(byte[] pdu) {
        // Needs the header byte and at least one byte after it; null or shorter values are
        // dropped.
        if (pdu == null || pdu.length < 2) {
            return;
        }
        // The low six bits of the first byte are the proxy PDU type, and the top two are its
        // segmentation bits. For example, 0x43 & 0x3F = 0x03 is a provisioning PDU, and 0x00 is a
        // network PDU; any other type is ignored here.
        int type = pdu[0] & 0x3F;
        if (type == 0x03) {
            for (SigMeshNotifyListener listener : mNotifyListeners) {
                listener.onNotify(pdu);
            }
            // The operator's own listener, if there is one, gets the PDU after the registered
            // ones.
            SigMeshNotifyListener outside = mOperator.getNotifyListenter();
            if (outside != null) {
                outside.onNotify(pdu);
            }
        } else if (type == 0x00) {
            try {
                // A null result is not passed to the listeners. A decryption failure is only
                // logged and does not end the device.
                Message message = mMeshTransport.parsePdu(pdu);
                if (message != null) {
                    for (SigMeshMessageNotifyListener listener : mMessageListeners) {
                        listener.onNotify(message);
                    }
                }
            } catch (ExtendedInvalidCipherTextException e) {
                MeshLog.e(TAG, "Decryption failed in " + e.getTag() + " : " + e.getMessage());
            }
        }
    }

    private void closeNotification() {
        if (mNotification != null) {
            mNotification.cancel();
            mNotification = null;
        }
    }

    private void step(SearchDeviceBean bean, String code) {
        if (mCallback != null) {
            mCallback.onStepMessage(bean, code);
        }
    }

    public void dealFail(SearchDeviceBean searchDeviceBean, String code, String msg) {
        dealFail(searchDeviceBean, code, msg, false);
    }

    /**
     * Ends the current device in its error and goes on with the next one, once per device; after a
     * timeout the device's GATT cache is refreshed too.
     */
    public void dealFail(SearchDeviceBean searchDeviceBean, String code, String msg, boolean isTimeOut) {
        // Only a non-null bean equal to the last ended one returns early, so a timeout arriving
        // after an error for the same device is not reported twice. Null beans are never
        // deduplicated.
        if (searchDeviceBean != null && searchDeviceBean == mEndedBean) {
            return;
        }
        mEndedBean = searchDeviceBean;
        // Cleared before anything else runs, so late notification callbacks see the device as
        // ended.
        mCurrentBean = null;
        closeNotification();
        mOperator.stopLogin();
        if (isTimeOut) {
            // The operator's cache refresh is requested before the error reaches the listener.
            mOperator.doRefreshCache();
        }
        if (mCallback != null) {
            mCallback.onError(searchDeviceBean, code, msg);
        }
        // The next device starts 300 ms later on the main thread, after the callback has been
        // told.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOperator.doNext();
            }
        }, 300);
    }

    /**
     * Not guarded by mEndedBean, but it sets it, so a later dealFail for the same device returns
     * without reporting. The next device starts 500 ms later.
     */
    public void dealSuccess(SearchDeviceBean searchDeviceBean) {
        mEndedBean = searchDeviceBean;
        mCurrentBean = null;
        closeNotification();
        mOperator.stopLogin();
        if (mCallback != null) {
            mCallback.onSuccess(searchDeviceBean);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOperator.doNext();
            }
        }, 500);
    }

    /**
     * The callback is cleared first, so any end reported afterwards reaches no listener, and
     * pending doNext runs are dropped.
     */
    public void onDestory() {
        mCallback = null;
        mCurrentBean = null;
        mHandler.removeCallbacksAndMessages(null);
        closeNotification();
        mOperator.stopLogin();
    }

    /**
     * Returns the same listener object each time, whereas the callback getters below make a new
     * object on every call.
     */
    public IConnectAndLoginListener getConnectAndLoginListener() {
        return mConnectAndLoginListener;
    }

    /**
     * Provisioning runs invite, public key, confirm, random confirm, then data, each success
     * starting the next operator step. After the reconnect, configuration runs app key,
     * composition, model bind, publication, then network transmit. Every failure here goes to
     * dealFail without the timeout flag.
     */
    public IProvisoningInviteCallback getProvisoningInviteCallback() {
        return new IProvisoningInviteCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean, ProvisioningCapabilities capabilities) {
                step(searchDeviceBean, MeshLocalActivatorCode.INVITE_SUCCESS);
                // The capabilities the device reported on the invite are handed on to the public
                // key step.
                mOperator.doSendPublicKey(capabilities);
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    public IProvisioningPublicKeyCallback getProvisioningPublicKeyCallback() {
        return new IProvisioningPublicKeyCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.SEND_PUBLIC_KEY_PROVISION_SUCCESS);
                mOperator.doSendConfirm();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }

            @Override
            public void onStep(SearchDeviceBean searchDeviceBean, String step) {
                // This step also forwards its intermediate step codes to the listener.
                step(searchDeviceBean, step);
            }
        };
    }

    public IProvisoningConfirmCallback getProvisoningConfirmCallback() {
        return new IProvisoningConfirmCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.CONFORM_PROVISION_SUCCESS);
                mOperator.doSendRandomConfirm();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    public IProvisoningRandomConfirmCallback getProvisoningRandomConfirmCallback() {
        return new IProvisoningRandomConfirmCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.RANDOM_CONFORM_PROVISION_SUCCESS);
                mOperator.doSendData();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    /** Provisioned: the device restarts as a proxy node, so the link is made again. */
    public IProvisoningSendDataCallback getProvisoningSendDataCallback() {
        return new IProvisoningSendDataCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.SEDN_DATA_PROVISION_SUCCESS);
                // The provisioning notification is cancelled before reconnecting. After the
                // reconnect, service discovery opens notifications again, proxy ones if the bean
                // has a provisioned node by then.
                closeNotification();
                mOperator.doReConnect();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    public IConfigAppKeyAddCallback getConfigAppKeyAddCallback() {
        return new IConfigAppKeyAddCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.CONFIG_ADD_APPKEY_SUCCESS);
                mOperator.doComposition();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    public IConfigCompositionCallback getConfigCompositionCallback() {
        return new IConfigCompositionCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.CONFIG_COMPOSITION_DATA_SUCCESS);
                mOperator.doBindModel();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    public IConfigModelBindCallback getConfigModelBindCallback() {
        return new IConfigModelBindCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.CONFIG_BIND_MODEL_SUCCESS);
                mOperator.doModelPublication();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    public IConfigModelPublicationCallback getConfigModelPublicationCallback() {
        return new IConfigModelPublicationCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.CONFIG_PUBLICATION_MODEL_SUCCESS);
                mOperator.doNetworkTransmit();
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }

    /**
     * Configured: the node is registered (the finale) with its device key as auth key and its
     * device UUID as name, which the cloud keeps for the node.
     */
    public IConfigNetworkTransmitCallback getConfigNetworkTransmitCallback() {
        return new IConfigNetworkTransmitCallback() {
            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean) {
                step(searchDeviceBean, MeshLocalActivatorCode.CONFIG_NETWORK_TRANSMIT_SUCCESS);
                SigMeshSearchDeviceBean bean = (SigMeshSearchDeviceBean) searchDeviceBean;
                AuthKeyUUIDParser.AuthKeyInfo authKey = new AuthKeyUUIDParser.AuthKeyInfo();
                // Needs the provisioned node and throws NullPointerException if it is missing; the
                // device key becomes a hex string.
                authKey.setAuthKey(SigMeshUtil.bytesToHex(bean.getProvisionedMeshNode().getDeviceKey(), false));
                // Removing the dashes from the UUID's 36-character text leaves its 32 hex digits.
                authKey.setDeviceName(bean.getUnprovisionedMeshNode().getDeviceUuid().toString().replace("-", ""));
                // This step calls neither dealSuccess nor dealFail itself.
                mOperator.doSubLocalConfigSuccess(searchDeviceBean, authKey);
            }

            @Override
            public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
                dealFail(searchDeviceBean, errorCode, errorMsg);
            }
        };
    }
}
