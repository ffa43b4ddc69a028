/*
 * Provisions a queue of scanned mesh devices one at a time, with timers run on the main looper.
 * The constructor reads the device list, network key, app keys, listener and timeout from the
 * builder. It then builds the connect helper and one state object per provisioning or
 * configuration step, each given a callback from the impl object and registered with it for
 * notifications. startActivator arms the overall timer and calls doNext, which dequeues a device,
 * builds its unprovisioned node and starts connect-and-login. Each step method passes the shared
 * currentConfigBean to its state object. stopActivator ends the run and cancels both timers.
 */
package com.tuya.sdk.sigmesh.activator;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.bluemesh.local.activator.IBlueMeshLocalActivatorListener;
import com.tuya.sdk.bluemesh.local.activator.ITuyaLocalActivator;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFetchNodeIdCallback;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFinaleCallback;
import com.tuya.sdk.bluemesh.local.proxy.MeshActivatorProxy;
import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.sdk.sigmesh.bean.UnprovisionedBeacon;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.builder.MeshProvisioningBuilder;
import com.tuya.sdk.sigmesh.connect.ConnectSigMesh;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.sigmesh.provisioner.ConfigAppKeyAddState;
import com.tuya.sdk.sigmesh.provisioner.ConfigCompositionState;
import com.tuya.sdk.sigmesh.provisioner.ConfigModelBindState;
import com.tuya.sdk.sigmesh.provisioner.ConfigModelPublicationState;
import com.tuya.sdk.sigmesh.provisioner.ConfigNetworkTransmitState;
import com.tuya.sdk.sigmesh.provisioner.ProvisioningConfirmState;
import com.tuya.sdk.sigmesh.provisioner.ProvisioningInviteState;
import com.tuya.sdk.sigmesh.provisioner.ProvisioningPublicKeyState;
import com.tuya.sdk.sigmesh.provisioner.ProvisioningRandomConfirmState;
import com.tuya.sdk.sigmesh.provisioner.ProvisioningSendDataState;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshLog;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * 通过代理手机对设备进行配网
 */
public class TuyaSigMeshProvisioningActivator implements ITuyaLocalActivator, ITuyaSigMeshProvisioningOperator {

    /**
     * The two message codes below identify the overall and per-device timers posted to mHandler;
     * SINGLE_TIME_OUT is the per-device limit in ms (30,000).
     */
    public static final String TAG = "TuyaSigMeshProvisioningActivator";
    private static final int WHAT_TIME_OUT = 0x88;
    private static final int WHAT_SINGLE_TIME_OUT = 0x98;
    private static final int SINGLE_TIME_OUT = 30 * 1000;

    /**
     * Overall limit in seconds from the builder; countTime multiplies it by 1000, so 120 becomes a
     * 120,000 ms delay.
     */
    private int WHAT_TIME_OUT_MAX_TIME;
    /**
     * doNext removes entries from index 0, so this list shrinks as devices are taken, and an empty
     * list means the run is finished.
     */
    private List<SearchDeviceBean> mSearchDeviceBeans;
    private String mNetworkKey;
    private String[] mAppKey;
    public MeshProvisioningBuilder mBuilder;
    public IBlueMeshLocalActivatorListener mListener;

    /**
     * Device now being configured; replaced on each doNext and read by every step method and by
     * the per-device timeout.
     */
    protected SigMeshSearchDeviceBean currentConfigBean;
    protected TuyaSigMeshProvisioningImpl mLocalActivatorImpl;
    protected MeshActivatorProxy mActivatorProxy;
    protected SigMeshNotifyListener mNotifyListener;//不同设备 不同的实现

    protected ConnectSigMesh mConnectMesh;

    protected ProvisioningInviteState mInviteState;
    protected ProvisioningPublicKeyState mPublicKeyState;
    protected ProvisioningConfirmState mConfirmState;
    protected ProvisioningRandomConfirmState mRandomConfimState;
    protected ProvisioningSendDataState mSendDataState;
    protected ConfigCompositionState mCompositionState;
    protected ConfigAppKeyAddState mConfigAppKeyAddState;
    protected ConfigModelBindState mConfigModelBindState;
    protected ConfigModelPublicationState mConfigModelPublicationState;
    protected ConfigNetworkTransmitState mConfigNetworkTransmitState;

    /**
     * Once set by stopActivator, doNext returns at once; nothing shown resets it, so an instance
     * runs a single pass.
     */
    protected boolean isStop;

    /**
     * Bound to the main looper, so both timeout messages are handled on the main thread.
     */
    private Handler mHandler;

    /**
     * Order matters here: mListener must be assigned before initActivatorImpl, which hands it to
     * the impl, and the impl must exist before any of its callback getters are used below.
     */
    public TuyaSigMeshProvisioningActivator(MeshProvisioningBuilder builder) {
        this.mHandler = new Handler(Looper.getMainLooper(), mHandlerCallback);
        this.mBuilder = builder;
        this.mSearchDeviceBeans = builder.getSearchDeviceBeans();
        this.mNetworkKey = builder.getNetworkKey();
        this.mAppKey = builder.getAppKeys();
        this.mListener = builder.getListener();

        initActivatorImpl();

        this.WHAT_TIME_OUT_MAX_TIME = builder.getTimeOut();// 最长配网时间限制

        mConnectMesh = new ConnectSigMesh(mLocalActivatorImpl.getConnectAndLoginListener());//连接+登录流程状态

        // Each state gets its own callback from the impl; the configuration states, from
        // composition on, also get the impl's mesh transport.
        mInviteState = new ProvisioningInviteState(mLocalActivatorImpl.getProvisoningInviteCallback());
        mPublicKeyState = new ProvisioningPublicKeyState(mLocalActivatorImpl.getProvisioningPublicKeyCallback());
        mConfirmState = new ProvisioningConfirmState(mLocalActivatorImpl.getProvisoningConfirmCallback());
        mRandomConfimState = new ProvisioningRandomConfirmState(mLocalActivatorImpl.getProvisoningRandomConfirmCallback());
        mSendDataState = new ProvisioningSendDataState(mLocalActivatorImpl.getProvisoningSendDataCallback());
        mCompositionState = new ConfigCompositionState(mLocalActivatorImpl.getConfigCompositionCallback(), mLocalActivatorImpl.getMeshTransport());
        mConfigAppKeyAddState = new ConfigAppKeyAddState(mLocalActivatorImpl.getConfigAppKeyAddCallback(), mLocalActivatorImpl.getMeshTransport());
        mConfigModelBindState = new ConfigModelBindState(mLocalActivatorImpl.getConfigModelBindCallback(), mLocalActivatorImpl.getMeshTransport());
        mConfigModelPublicationState = new ConfigModelPublicationState(mLocalActivatorImpl.getConfigModelPublicationCallback(), mLocalActivatorImpl.getMeshTransport());
        mConfigNetworkTransmitState = new ConfigNetworkTransmitState(mLocalActivatorImpl.getConfigNetworkTransmitCallback(), mLocalActivatorImpl.getMeshTransport());

        // Provisioning states register through registNotifyListener and configuration states
        // through registNotifyMessageListener, so each set receives notifications on its own
        // channel.
        mLocalActivatorImpl.registNotifyListener(mInviteState.getNotifyListener());
        mLocalActivatorImpl.registNotifyListener(mPublicKeyState.getNotifyListener());
        mLocalActivatorImpl.registNotifyListener(mConfirmState.getNotifyListener());
        mLocalActivatorImpl.registNotifyListener(mRandomConfimState.getNotifyListener());
        mLocalActivatorImpl.registNotifyListener(mSendDataState.getNotifyListener());
        mLocalActivatorImpl.registNotifyMessageListener(mCompositionState.getNotifyListener());
        mLocalActivatorImpl.registNotifyMessageListener(mConfigAppKeyAddState.getNotifyListener());
        mLocalActivatorImpl.registNotifyMessageListener(mConfigModelBindState.getNotifyListener());
        mLocalActivatorImpl.registNotifyMessageListener(mConfigModelPublicationState.getNotifyListener());
        mLocalActivatorImpl.registNotifyMessageListener(mConfigNetworkTransmitState.getNotifyListener());
    }

    /**
     * Overridable hook called from the constructor; at that point mListener is already set but no
     * state objects exist yet.
     */
    protected void initActivatorImpl() {
        mLocalActivatorImpl = new TuyaSigMeshProvisioningImpl(this, mListener);
    }

    /**
     * Returning false lets the Handler's own handleMessage run after this callback, as Android's
     * Handler.Callback contract defines.
     */
    Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Overall timeout: reports code "20021" with no device, finishes the run and
                // stops. onFinish must come before stopActivator, because stopActivator nulls
                // mListener.
                case WHAT_TIME_OUT: //配网超时时间
                    MeshLog.e(TAG, "sigmesh config time out");
                    if (mListener != null) {
                        mListener.onError(null, "20021", "time out");
                        mListener.onFinish();
                    }
                    stopActivator();
                    break;
                // Per-device timeout only fails the current device through dealFail with the extra
                // true flag; it does not stop the run here.
                case WHAT_SINGLE_TIME_OUT://单个设备配网超时
                    MeshLog.e(TAG, "sigmesh single config time out");
                    mLocalActivatorImpl.dealFail(currentConfigBean, "20021", "single config timeout", true);
                    break;
            }
            return false;
        }
    };
    /**
     * Both are System.currentTimeMillis timestamps: the current device's start and the whole run's
     * start.
     */
    long singleStartTime;
    long configStartTime;

    @Override
    public void startActivator(MeshActivatorProxy meshActivatorProxy) {
        mActivatorProxy = meshActivatorProxy;
        countTime();
        configStartTime = System.currentTimeMillis();
        doNext();
    }

    /**
     * Called once per device; each call either takes the next device or, when the queue is empty,
     * logs the total time, reports onFinish and stops.
     */
    @Override
    public void doNext() {
        if (isStop) {//已经停止的不再往下执行
            return;
        }
        if (mSearchDeviceBeans.isEmpty()) {//没有待配网设备
            MeshLog.e(TAG, String.format("sigmesh config time %d ms", System.currentTimeMillis() - configStartTime));
            if (mListener != null) {
                mListener.onFinish();
            }
            stopActivator();
            return;
        }
        // The per-device timer is restarted before dequeuing, so its 30 s window covers node setup
        // and every later step for this device.
        countSingleTime();//单个设备配网超时计时
        final SearchDeviceBean searchDeviceBean = mSearchDeviceBeans.remove(0);
        // The cast requires that the queue hold SigMeshSearchDeviceBean instances.
        currentConfigBean = (SigMeshSearchDeviceBean) searchDeviceBean;
        singleStartTime = System.currentTimeMillis();

        UnprovisionedMeshNode unprovisionedMeshNode = initializeMeshNode();
        // Without a UUID no node can be built, so the device is failed with "210011" and nothing
        // further is started from here.
        if (unprovisionedMeshNode == null) {
            mLocalActivatorImpl.dealFail(currentConfigBean, "210011", "init UnprovisionedMeshNode fail");
            return;
        } else {
            currentConfigBean.setUnprovisionedMeshNode(unprovisionedMeshNode);
        }

        mListener.onStepMessage(searchDeviceBean, "210025");
        mLocalActivatorImpl.initCurrentConfigData(searchDeviceBean);
        doConnectAndLogin(searchDeviceBean);
    }

    @Override
    public void currentFail(String errorCode, String errorMsg) {
        // Uses the three-argument dealFail, without the flag that the per-device timeout passes.
        mLocalActivatorImpl.dealFail(currentConfigBean, errorCode, errorMsg);
    }

    @Override//发布config指令
    public void sendControlPdu(ControlMessage message) {
        ProxyCommandAction action = new ProxyCommandAction(currentConfigBean.getMacAdress(), new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String code, String msg) {

            }
        }, mLocalActivatorImpl.getMeshTransport());
        action.setMessage(message);
        action.send();
    }

    @Override
    public long getSingleConfigTime() {
        return singleStartTime;
    }

    @Override
    public SigMeshSearchDeviceBean getConfigCurrentBean() {
        return currentConfigBean;
    }

    @Override
    public SigMeshNotifyListener getNotifyListenter() {
        return mNotifyListener;
    }

    /**
     * Takes the UUID from the mesh beacon when one is present. Otherwise it reads service data
     * under the mesh provisioning UUID from the scan record. It returns null when there is no scan
     * record or no UUID, and builds the node from the UUID, mesh name and network key.
     */
    private UnprovisionedMeshNode initializeMeshNode() {
        UUID uuid = null;
        UnprovisionedMeshNode unprovisionedMeshNode = null;
        if (currentConfigBean.getMeshBeacon() != null) {
            UnprovisionedBeacon beacon = (UnprovisionedBeacon) currentConfigBean.getMeshBeacon();
            uuid = beacon.getUuid();
        } else {
            //将service_data解析为unprovision_device的uuid
            if (currentConfigBean.getScanRecord() != null && currentConfigBean.getScanRecordBean() == null) {
                // Raw bytes are parsed only when no parsed record is cached yet, and the result is
                // stored on the bean, so later calls reuse it.
                ScanRecord scanRecord = ScanRecord.parseFromBytes(currentConfigBean.getScanRecord());
                currentConfigBean.setScanRecordBean(scanRecord);
            }
            if (currentConfigBean.getScanRecordBean() == null) {
                return unprovisionedMeshNode;
            }

            byte[] uuid_data = SigMeshUtil.getServiceData(currentConfigBean.getScanRecordBean(), UuidInfo.MESH_PROVISIONING_UUID);
            if (uuid_data != null) {
                uuid = SigMeshUtil.getDeviceUuid(uuid_data);
            }
        }
        if (uuid == null) {
            return unprovisionedMeshNode;
        }
        unprovisionedMeshNode = SigMeshUtil.initializeMeshNode(uuid, currentConfigBean.getMeshName(), mNetworkKey);
        return unprovisionedMeshNode;
    }

    @Override//步骤一连接设备-登录设备
    public void doConnectAndLogin(SearchDeviceBean scanedDevice) {
        // The listener is set again before every connect, so each device reports through the
        // impl's connect-and-login listener.
        mConnectMesh.setConnectStatusListener(mLocalActivatorImpl.getConnectAndLoginListener());
        mConnectMesh.connectDevice(scanedDevice);
    }

    @Override//步骤一配网邀请
    public void doProvisioningInvite() {
        mInviteState.provisioningInvite(currentConfigBean);
    }

    @Override//步骤二
    public void doSendPublicKey(ProvisioningCapabilities mCapabilities) {
        mPublicKeyState.sendPublicKey(currentConfigBean, mCapabilities);
    }

    @Override//步骤三
    public void doSendConfirm() {
        mConfirmState.sendConfirm(currentConfigBean);
    }

    @Override//步骤四
    public void doSendRandomConfirm() {
        mRandomConfimState.sendRandomConfirm(currentConfigBean);
    }

    @Override//步骤五
    public void doSendData() {
        // Data is not sent at once: the proxy must first supply a mesh id for this device, and
        // only its callback continues the step.
        mActivatorProxy.registCustomCodeForFetchNodeId(currentConfigBean, new CustomCodeForFetchNodeIdCallback() {
            @Override
            public void notifyCompleteNodeId(int meshId) {
                if (mListener != null) {
                    mListener.onStepMessage(currentConfigBean, "20014");
                }
                // The mesh id becomes the node's unicast address. It is stored both as the bean's
                // mesh address and as the node's address bytes before sendData uses it.
                byte[] unicastAddress = AddressUtils.getUnicastAddressBytes(meshId);
                currentConfigBean.setMeshAddress(meshId);
                if (currentConfigBean.getUnprovisionedMeshNode() != null) {
                    currentConfigBean.getUnprovisionedMeshNode().setUnicastAddress(unicastAddress);
                    mSendDataState.sendData(currentConfigBean);
                } else {
                    mLocalActivatorImpl.dealFail(currentConfigBean, "210011", "unprovisionedMeshNode is null when get nodeId");
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                mLocalActivatorImpl.dealFail(currentConfigBean, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void doReConnect() {
        mConnectMesh.doReConnect();
    }

    @Override
    public void doComposition() {
        mCompositionState.sendConfigComposition(currentConfigBean);
    }

    @Override//步骤六
    public void doAddAppKey() {
        // With no provisioned node this returns without reporting anything, leaving only the
        // per-device timer pending.
        ProvisionedMeshNode provisionedMeshNode = currentConfigBean.getProvisionedMeshNode();
        if (provisionedMeshNode == null) {
            return;
        }
        // Builds a network key at index 0 from the node's own key, so the transport holds it
        // before the app-key message is built.
        NetworkKey net = new NetworkKey(0, provisionedMeshNode.getNetworkKey());
        // ByteBuffer is big-endian by default, so putInt(0) yields four zero bytes as the IV
        // index.
        byte[] ivIndex = ByteBuffer.allocate(4).putInt(0).array();
        mLocalActivatorImpl.getMeshTransport().setData(net, provisionedMeshNode, ivIndex, null);
        mConfigAppKeyAddState.sendConfigAppKeyAdd(currentConfigBean, mAppKey);
    }

    @Override//步骤七
    public void doBindModel() {
        mConfigModelBindState.bindAppModlel(currentConfigBean);
    }

    @Override
    public void doModelPublication() {//步骤八
        mConfigModelPublicationState.sendModelPublication(currentConfigBean);
    }

    @Override
    public void doNetworkTransmit() {
        mConfigNetworkTransmitState.sendNetworkTransmit(currentConfigBean);
    }

    @Override//配网完成-custom_callback阶段
    public void doSubLocalConfigSuccess(final SearchDeviceBean searchBean, final AuthKeyUUIDParser.AuthKeyInfo authBean) {
        // Only the device currently in progress may finish. A different MAC is failed with
        // "20020", and that failure is reported against the reported bean, not against
        // currentConfigBean.
        if (!TextUtils.equals(searchBean.getMacAdress(), currentConfigBean.getMacAdress())) {
            MeshLog.e(TAG, "doCustomCodeForFinale mac not equals currentConfigBean " + searchBean.getMacAdress() + "  " + currentConfigBean.getMacAdress());
            mLocalActivatorImpl.dealFail(searchBean, "20020", "config mac not equal current mac ");
            return;
        }

        // Completion is decided by the proxy's finale callback: onComplete marks the device a
        // success, and onError fails it with the proxy's code.
        mActivatorProxy.registCustomCodeForFinale(searchBean, authBean, "", new CustomCodeForFinaleCallback() {
            @Override
            public void onComplete() {
                mLocalActivatorImpl.dealSuccess(searchBean);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                mLocalActivatorImpl.dealFail(searchBean, errorCode, errorMessage);
            }
        });
    }


    @Override
    public void stopActivator() {
        this.isStop = true;
        mListener = null;
        mLocalActivatorImpl.onDestory();
        mHandler.removeMessages(WHAT_TIME_OUT);
        mHandler.removeMessages(WHAT_SINGLE_TIME_OUT);
    }

    @Override
    public synchronized void registerSigMeshNotifyListener(SigMeshNotifyListener notifyListener) {
        mNotifyListener = notifyListener;
    }

    @Override
    public synchronized void unRegisterSigMeshNotifyListener() {
        mNotifyListener = null;
    }

    @Override
    public void stopLogin() {
        mConnectMesh.stopLogin();
    }

    @Override
    public void doRefreshCache() {
        mConnectMesh.doRefreshCache();
    }

    @Override
    public ConnectSigMesh getConnectSigMesh() {
        return mConnectMesh;
    }

    /**
     * Removing first leaves at most one overall timer pending, even if this is called again.
     */
    protected void countTime() {
        mHandler.removeMessages(WHAT_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(WHAT_TIME_OUT, WHAT_TIME_OUT_MAX_TIME * 1000);
    }

    /**
     * Same remove-then-post pattern, so each doNext restarts a fresh 30,000 ms window instead of
     * adding a second timer.
     */
    protected void countSingleTime() {
        mHandler.removeMessages(WHAT_SINGLE_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(WHAT_SINGLE_TIME_OUT, SINGLE_TIME_OUT);
    }
}
