/*
 * Provisions a group of mesh devices in one batch through a single BLE connection. It gets one
 * node id per device from the server and connects to the first device, which relays for the whole
 * group. It sets the MTU and enables notifications, then runs four steps: give each device its
 * address, one device at a time; broadcast the network and app keys; collect each device's
 * confirmation; broadcast updated network parameters. Devices that answered both the address and
 * confirmation steps are then registered with the cloud. Steps are chained by callbacks and
 * delayed runnables on mHandler, while ProvisionItem entries in itemList track each device's
 * progress.
 */
package com.tuya.sdk.sigmesh.fast;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.bluemesh.mesh.business.MeshBusiness;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.MtuConfigAction;
import com.tuya.sdk.sigmesh.action.SigMeshNotificationAction;
import com.tuya.sdk.sigmesh.action.TuyaFastConfirmProvisionAction;
import com.tuya.sdk.sigmesh.action.TuyaFastProvisionDataAction;
import com.tuya.sdk.sigmesh.action.TuyaFastSetAddressAction;
import com.tuya.sdk.sigmesh.action.TuyaFastUpdateNetParamAction;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.connect.ConnectSigMesh;
import com.tuya.sdk.sigmesh.provisioner.fast.FastConfirmProvisionState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastSetAddressModelState;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.transport.TransportLayerCallback;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.bluetooth.MeshUtils;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SigMeshBatchActivatorImpl extends SigMeshBatchActivatorBase implements IConnectAndLoginListener {
    private static final String TAG = "SigMeshBatchActivatorIm";
    /**
     * Step 3 waits this long for confirmations. Each confirmation that still leaves a device
     * unconfirmed re-arms the same wait, and expiry runs onProvisionDataConfirmTimeout.
     */
    private static final int WAIT_TIME = 6 * 1000;//二次确认返回 超时时间
    /**
     * This timeout is armed 2 s after doSetNextDeviceMacAddress picks a device, so each address
     * attempt takes about 12 s before a retry or move.
     */
    private static final int STEP1_WAIT_TIME = 10 * 1000;//设置setAddress超时时间


    //内部证书
    private static String DEFAULT_NET_KEY = "YOUR_DEFAULT_NET_KEY";
    /**
     * The default keys go to the local manager on connect and encrypt every step message. The
     * group's own keys from sigMeshBean travel only as the step 2 payload.
     */
    private static String DEFAULT_APP_KEY = "YOUR_DEFAULT_APP_KEY";

    /**
     * Supplies the mesh id for node ids and cloud registration, and the keys sent in step 2. The
     * local variable of the same name in onSuccess shadows it.
     */
    private SigMeshBean sigMeshBean;
    protected final ITuyaBlueMesh mTuyaBlueMesh;
    private MeshBusiness meshBusiness;
    private ConnectSigMesh mConnectMesh;
    /**
     * MAC of the connected relay device, set when the connection succeeds; every step action sends
     * through it.
     */
    private String mConnectedAddress = null;
    /**
     * Taken from the local manager after connecting; it parses incoming PDUs and carries all step
     * messages.
     */
    private MeshTransport mDefaultMeshTransport;
    private SigMeshFastParseModel parseModel;
    /**
     * Null until step 1 begins. startBatchActivator resets it so that step 1 starts again at item
     * 0.
     */
    private ProvisionItem currentItem = null;//当前针对哪个设备在操作
    private List<SigMeshSearchDeviceBean> groupDeviceBeans;
    private List<ProvisionItem> itemList;
    /**
     * Filled by registration callbacks; onResult compares its size plus errorBeans' size with
     * registerSum to detect completion.
     */
    private CopyOnWriteArrayList<DeviceBean> successBeans = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SigMeshSearchDeviceBean> errorBeans = new CopyOnWriteArrayList<>();
    /**
     * Number of devices that answered both step 1 and step 3; startStep4 sets it before
     * registration begins.
     */
    private int registerSum = 0;
    //step 4 是否已开始
    private boolean isStep4Started = false;

    //涂鸦FastProvision 协议action 发送秘钥信息
    private TuyaFastProvisionDataAction fastProvisionDataAction;
    //涂鸦FastProvision 协议action 设备二次确认
    private TuyaFastConfirmProvisionAction confirmProvisionAction;
    //涂鸦FastProvision 协议action 更新网络参数
    private TuyaFastUpdateNetParamAction updateNetParamAction;
    /**
     * Posted by step3ConfirmProvisionData and removed when a confirmation arrives. Firing means no
     * reply came within WAIT_TIME.
     */
    private Runnable provisionDataTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onProvisionDataConfirmTimeout();
        }
    };
    /**
     * Posted only after currentItem is set, so the log can read it. doSetNextDeviceMacAddress then
     * decides whether to retry the same device or move on.
     */
    private Runnable setMacAddressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.e(TAG, "run: setMacAddressTimeoutRunnable item.index = " + currentItem.itemPosition + ",mac = " + currentItem
                    .searchDeviceBean.getMacAdress());
            doSetNextDeviceMacAddress();
        }
    };

    /**
     * Builds the server client, a connector that reports to this listener, the message parser and
     * a cloud mesh device keyed by the mesh id. Nothing is sent until startBatchActivator runs.
     */
    public SigMeshBatchActivatorImpl(SigMeshBean sigMeshBean, List<SigMeshSearchDeviceBean> searchDeviceBeans) {
        super(searchDeviceBeans);
        this.sigMeshBean = sigMeshBean;
        meshBusiness = new MeshBusiness();
        mConnectMesh = new ConnectSigMesh(this);
        parseModel = new SigMeshFastParseModel();
        mTuyaBlueMesh = new TuyaCloudBlueMeshDevice(sigMeshBean.getMeshId());
    }


    @Override
    void startBatchActivator(List<SigMeshSearchDeviceBean> groupDeviceBeans) {
        // An empty or null group finishes at once, with no server call or connection.
        if (groupDeviceBeans == null || groupDeviceBeans.size() == 0) {
            onGroupFinish();
            return;
        }
        this.groupDeviceBeans = groupDeviceBeans;
        // Clears earlier results and currentItem so a reused activator counts results and runs
        // step 1 from the start.
        successBeans.clear();
        errorBeans.clear();
        currentItem = null;
        //获取nodeId
        getNodeIdFromServer();
    }

    @Override
    void stopBatchActivator() {
        if (mConnectMesh != null) {
            mConnectMesh.onDestroy();
        }
    }

    /**
     * 从服务获取 NodeId
     */
    private void getNodeIdFromServer() {
        final int size = groupDeviceBeans.size();
        // Requests exactly one node id per device in the group.
        meshBusiness.getSigMeshNodeId(sigMeshBean.getMeshId(), size, new Business.ResultListener<ArrayList<Integer>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<Integer> bizResult, String apiName) {
                L.i(TAG, "----prepare1----getNodeIdFromServer onFailure code = " + bizResponse.getErrorCode() + ",msg = " +
                        bizResponse.getErrorMsg());
                if (isActivatorCancel()) {
                    return;
                }
                onGroupFail(SigMeshBatchActivatorImpl.this.groupDeviceBeans, bizResponse.getErrorCode(), bizResponse
                        .getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<Integer> bizResult, String apiName) {
                if (isActivatorCancel()) {
                    return;
                }
                // Node ids are assigned by position, so id i goes to device i. A short list fails
                // the whole group; for example, 3 devices with only 2 ids returned means no device
                // is provisioned.
                if (bizResult.size() != size) {
                    onGroupFail(SigMeshBatchActivatorImpl.this.groupDeviceBeans, "error", "nodeId is not enough");
                    return;
                }

                for (int i = 0; i < size; i++) {
                    SigMeshSearchDeviceBean bean = SigMeshBatchActivatorImpl.this.groupDeviceBeans.get(i);
                    bean.setMeshAddress(bizResult.get(i));
                    L.i(TAG, "----prepare1----getNodeIdFromServer mac[" + bean.getMacAdress() + "] nodeId:" + ByteHelper
                            .bytesToHexString(ByteHelper.intToByte2(bizResult.get(i))));
                }
                // Only the first device is connected. The others are reached through it by mesh
                // messages, mostly sent to the all-nodes address.
                connectDevice(groupDeviceBeans.get(0));

            }
        });
    }

    /**
     * 蓝牙连接设备
     */
    private void connectDevice(SearchDeviceBean bean) {
        L.i(TAG, "----prepare2---connectDevice: bean = " + bean.getMacAdress());
        // Routes the connection outcome to onSuccess and onFail below.
        mConnectMesh.setConnectStatusListener(this);
        mConnectMesh.connectDevice(bean);
    }

    @Override
    public void onStep(SearchDeviceBean searchDeviceBean, String stepCode) {
    }

    @Override
    public void onSuccess(SearchDeviceBean searchDeviceBean, boolean isReConnect) {
        L.i(TAG, "----prepare3----connectDevice: onSuccess = " + searchDeviceBean.getMacAdress() + ", isReConnect = " +
                isReConnect);
        mConnectedAddress = searchDeviceBean.getMacAdress();
        mDefaultMeshTransport = SigMeshLocalManager.getInstance().getMeshTransport();
        // A fresh local bean holding the default keys is built here. As a result, the local
        // manager encrypts with the default keys, not with the group's keys.
        SigMeshBean sigMeshBean = new SigMeshBean();
        sigMeshBean.setAppkey(DEFAULT_APP_KEY);
        sigMeshBean.setNetWorkkey(DEFAULT_NET_KEY);
        TuyaSigMeshBean tuyaSigMeshBean = MeshUtil.toTuyaSigMeshBean(sigMeshBean, searchDeviceBean, null);
        //设置SigMeshLocalManager
        SigMeshLocalManager.getInstance().initSigMeshFastLocalManager(tuyaSigMeshBean.getProvisionedMeshNode(), sigMeshBean.getAppkey(),
                sigMeshBean.getNetWorkkey(), new byte[]{0x62, 0x00}, new TransportLayerCallback() {
                    @Override
                    public void sendSegmentAcknowledgementMessage(ControlMessage controlMessage) {
                    }

                    @Override
                    public byte[] getDeviceKeyByNodeId(byte[] src) {
                        return null;
                    }
                });
        // The MTU must be set before notifications are enabled. The chain is mtuConfig, then
        // openNotify, then startFastProvisionActivator.
        mtuConfig(mConnectedAddress);
    }

    @Override
    public void onServerFound(List<BleGattService> service) {
    }

    @Override
    public void onFail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
        L.d(TAG, "onFail() called with: searchDeviceBean = [" + searchDeviceBean + "], errorCode = [" + errorCode + "], " +
                "errorMsg = [" + errorMsg + "]");
        // Every device depends on this one connection, so any connection failure fails the whole
        // group.
        onGroupFail(groupDeviceBeans, errorCode, errorMsg);
    }

    //mtu config
    private void mtuConfig(String mac) {
        // Requests an MTU of 517, the BLE maximum. The size the link grants is stored on the local
        // manager before notifications are enabled.
        MtuConfigAction mtuAction = new MtuConfigAction(mac, 517, new MtuConfigAction.IMtuAction() {
            @Override
            public void onSuccess(Integer data) {
                L.i(TAG, "----prepare4----mtuConfig  mtu = " + data);
                SigMeshLocalManager.getInstance().setMtuSize(data);
                openNotify();
            }

            @Override
            public void onFailure(String code, String error) {
                // Drops the connection before reporting failure, so the group does not stay
                // connected after the error.
                disconnectDevice();
                onGroupFail(groupDeviceBeans, code, error);
            }
        });
        mtuAction.configMtu();
    }

    private void openNotify() {
        final SigMeshNotificationAction action = new SigMeshNotificationAction(mConnectedAddress, new
                SigMeshNotificationAction.INotificationAction() {
                    @Override
                    public void onUnSecretNotify(byte[] pdu) {
                        L.d(TAG, "Notify onUnSecretNotify pdu --> " + ArraysUtils.bytesToHexString(pdu, ":"));
                        // Every unencrypted notification goes here; this is how replies to step 1
                        // and step 3 reach their handlers.
                        parseNotifications(pdu);
                    }

                    @Override
                    public void enableNotificationSuccess(String type) {
                        L.i(TAG, "----prepare6----enableNotificationSuccess: type = " + type);
                        //通知启动成功之后，发送第一条的SetMeshAddress
                        if (TextUtils.equals(type, SigMeshNotificationAction.NOTIGY_FAST_PROVISION_TYPE)) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startFastProvisionActivator();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        onGroupFail(groupDeviceBeans, code, error);
                    }
                });
        // Notifications are enabled 1 s after the MTU is set, not immediately.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i(TAG, "----prepare5----enableFastProvisionNotification");
                action.enableFastProvisionNotification();
            }
        }, 1000);
    }

    private void parseNotifications(byte[] pdu) {
        // Only PDUs whose first byte is 0 are parsed. Values 1, 3 and all others are dropped.
        if (pdu[0] != 1 && pdu[0] != 3) {
            if (pdu[0] == 0) {
                try {
                    // parsePdu returns null while segments are still arriving. Control messages
                    // are ignored, access messages are converted by parseModel, and decryption
                    // failures are only logged.
                    Message message = mDefaultMeshTransport.parsePdu(pdu);
                    if (message != null) {
                        if (!(message instanceof ControlMessage)) {
                            MeshMessage meshMessage = parseModel.parseAccessMessage((AccessMessage) message);
                            if (meshMessage != null) {
                                dealWithReceiveMessage(meshMessage);
                            } else {
                                L.d(TAG, "parseNotifications parse access message is fail");
                            }
                        }
                    } else {
                        L.v(TAG, "parseNotifications Message reassembly may not be completed yet!");
                    }
                } catch (ExtendedInvalidCipherTextException e) {
                    L.e(TAG, "Decryption failed in " + e.getTag() + " : " + e.getMessage());
                }

            }
        }
    }

    private void dealWithReceiveMessage(MeshMessage meshMessage) {
        L.i(TAG, "ReceiveMessage: meshMessage src = " + "0x" + ByteHelper.bytesToHexString(meshMessage.getSrc()) + ",dst = " +
                "0x" + ByteHelper.bytesToHexString(meshMessage.getDst()));
        // Only address replies (step 1) and confirmation replies (step 3) are acted on; any other
        // parsed message is ignored.
        if (meshMessage instanceof FastSetAddressModelState) {
            receiveDeviceMacAddress((FastSetAddressModelState) meshMessage);
        } else if (meshMessage instanceof FastConfirmProvisionState) {
            receiveFastConfirmProvisionData((FastConfirmProvisionState) meshMessage);
        }
    }

    /**
     * 设备mac地址已设置 step 1
     *
     * @param meshMessage
     */
    private void receiveDeviceMacAddress(FastSetAddressModelState meshMessage) {
        // A reply is accepted only if its mesh address matches the device step 1 is waiting on and
        // that device has not answered yet. Late or repeated replies from earlier devices fall to
        // the else branch.
        SigMeshSearchDeviceBean bean = currentItem.searchDeviceBean;
        //处理的是正确index
        if (bean.getMeshAddress() == meshMessage.getMeshAddress() && !currentItem.isAcceptDeviceInfo) {
            L.e(TAG, "----step1----receiveDeviceMacAddress mac = " + bean.getMacAdress() + ",mesh = " + ByteHelper
                    .bytesToHexString(ByteHelper.intToByte2(meshMessage.getMeshAddress())));
            // The timeout is cancelled before advancing. Otherwise it would fire later and call
            // doSetNextDeviceMacAddress again, skipping the next device.
            mHandler.removeCallbacks(setMacAddressTimeoutRunnable);
            currentItem.isAcceptDeviceInfo = true;
            // Product, version and key values stored here are what registToCloud later uses to
            // register the device.
            bean.setProductIdentifier(meshMessage.getProductIdentifier());
            bean.setVersionIdentifier(meshMessage.getVersion());
            bean.setProductId(meshMessage.getProductKey());
            bean.setCompanyIdentifier(0);
            doSetNextDeviceMacAddress();
        } else {
            L.e(TAG, "----step1---receiveDeviceMacAddress: wrong index mesh address = " + ByteHelper.bytesToHexString
                    (ByteHelper.intToByte2(meshMessage.getMeshAddress())));
        }
    }

    /**
     * 正式开始让设备走 配网流程
     */
    private void startFastProvisionActivator() {
        // Creates one item per device in group order. itemPosition equals the item's index in
        // itemList, which doSetNextDeviceMacAddress uses to find the next item.
        itemList = new ArrayList<>(groupDeviceBeans.size());
        isStep4Started = false;
        int index = 0;
        for (SigMeshSearchDeviceBean bean : groupDeviceBeans) {
            ProvisionItem item = new ProvisionItem();
            item.tryIndexStep1 = 0;
            item.tryIndexStep3 = 0;
            item.searchDeviceBean = bean;
            item.isAcceptProvisionConfirm = false;
            item.isAcceptDeviceInfo = false;
            item.itemPosition = index;
            itemList.add(item);
            index++;
        }
        L.i(TAG, "-------------step1----setDeviceMacAddress----start--------------");
        doSetNextDeviceMacAddress();
    }

    /**
     * 依次把mac地址 提供给每个设备
     */
    private void doSetNextDeviceMacAddress() {
        //配网已取消
        if (isActivatorCancel()) {
            return;
        }
        // The first call picks item 0. Later, a device with no reply is resent while tryIndexStep1
        // is below TRY_SUM; otherwise the next item is chosen. With TRY_SUM 2, a silent device is
        // sent its address three times before being skipped. After the last item, step 2 starts 1
        // s later.
        if (currentItem == null) {
            currentItem = itemList.get(0);
        } else {
            if (!currentItem.isAcceptDeviceInfo && currentItem.needTryStep1()) {
                currentItem.tryIndexStep1Increase();
                L.e(TAG, "doSetNextDeviceMacAddress: try again  tryIndexStep1 = " + currentItem.tryIndexStep1);
            } else {
                if (currentItem.itemPosition + 1 < itemList.size()) {
                    currentItem = itemList.get(currentItem.itemPosition + 1);
                } else {//处理完
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            L.i(TAG, "-------------step1----setDeviceMacAddress----end--------------");
                            step2SendProvisionData();
                        }
                    }, 1000);
                    return;
                }
            }
        }
        //开始超时
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(setMacAddressTimeoutRunnable, STEP1_WAIT_TIME);
                step1SetDeviceAddress(currentItem.searchDeviceBean, currentItem.itemPosition);
            }
        }, 2000);

    }


    /**
     * 注册到后台
     *
     * @param bean
     */
    private void registerDevice(final SigMeshSearchDeviceBean bean) {
        // Each outcome is recorded in its list, then onResult checks whether every expected
        // registration has reported.
        registToCloud(bean, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean blueMeshSubDevBean) {
                successBeans.add(blueMeshSubDevBean);
                onPerSuccess(bean.getMacAdress(), blueMeshSubDevBean);
                onResult();
            }

            @Override
            public void onError(String errorCode, String error) {
                errorBeans.add(bean);
                onPerFail(bean.getMacAdress(), errorCode, error);
                onResult();
            }
        });
    }

    private void onResult() {
        // Finishes once successes plus errors reach registerSum. For example, with registerSum 3,
        // the third callback, whether success or error, ends the group and destroys the
        // connection.
        int resultSize = successBeans.size() + errorBeans.size();
        if (resultSize >= registerSum) {
            onGroupFinish();
            if (mConnectMesh != null) {
                mConnectMesh.onDestroy();
            }
            return;
        }
        L.w(TAG, "on Service Register: already register size = " + resultSize);
    }

    /**
     * 第一步 setDeviceAddress
     */
    private void step1SetDeviceAddress(final SigMeshSearchDeviceBean deviceBean, int index) {
        L.i(TAG, "step1SetDeviceAddress mac = " + deviceBean.getMacAdress() + " index = " + index + ", total = " + itemList
                .size());
        //配网已取消
        if (isActivatorCancel()) {
            return;
        }
        // The MAC without colons becomes raw bytes. The node id's two bytes are passed in reversed
        // order to the action.
        byte[] b_address = HexUtil.hexStringToBytes(deviceBean.getMacAdress().replace(":", ""));
        byte[] b_nodeId = AddressUtils.getUnicastAddressBytes(deviceBean.getMeshAddress());
        TuyaFastSetAddressAction fastAddAddressAction = new TuyaFastSetAddressAction(b_address, new byte[]{b_nodeId[1],
                b_nodeId[0]});
        // Sent to 0xFFFF, the mesh all-nodes address. The matching device answers by notification,
        // and this callback only logs, so progress depends on that reply or the timeout.
        fastAddAddressAction.executeSend(mConnectedAddress, DEFAULT_APP_KEY, mDefaultMeshTransport, SigMeshLocalManager
                        .getInstance
                                ().getProvisionerAddress(), new byte[]{(byte) 0xFF, (byte) 0xFF},
                new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "step1fastAddAddressAction onSuccess: deviceBean mac= " + deviceBean.getMacAdress());
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(TAG, "step1fastAddAddressAction onFailure() code = [" + code + "], error = [" + error
                                + "]");
                    }
                });
    }

    /**
     * 第二步 发送秘钥信息 直接发送 netKey和appKey
     */
    private void step2SendProvisionData() {
        L.i(TAG, "-------------step2----sendProvisionData---------------");
        //配网已取消
        if (isActivatorCancel()) {
            return;
        }
        // The group's network and app keys, converted from hex, form the payload. The message
        // itself is encrypted with the default app key, like every step message.
        fastProvisionDataAction = new TuyaFastProvisionDataAction(ByteHelper.hexStringToBytes(sigMeshBean.getNetWorkkey()),
                ByteHelper
                        .hexStringToBytes(sigMeshBean
                                .getAppkey
                                        ()));
        fastProvisionDataAction.executeSend(mConnectedAddress, DEFAULT_APP_KEY, mDefaultMeshTransport, SigMeshLocalManager
                        .getInstance
                                ().getProvisionerAddress(), new byte[]{(byte) 0xFF, (byte) 0xFF},
                new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "step2fastProvisionDataAction onSuccess: ");
                        // After a successful send, waits 3 s before broadcasting the confirmation
                        // request.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //直接发送
                                step3ConfirmProvisionData(new byte[]{(byte) 0xFF, (byte) 0xFF});
                            }
                        }, 3000);
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(TAG, "step2fastProvisionDataAction onFailure() called with: code = [" + code + "], error = [" +
                                error + "]");
                        //可能会回调失败 如果失败也继续走流程
                        step3ConfirmProvisionData(new byte[]{(byte) 0xFF, (byte) 0xFF});
                    }
                });
    }


    private void step3ConfirmProvisionData(byte[] dst) {
        L.i(TAG, "-------------step3----ConfirmProvisionData---------------dst = 0x" + ByteHelper.bytesToHexString(dst));
        // Every call, whether a broadcast or a directed retry, arms a fresh timeout before
        // sending.
        mHandler.postDelayed(provisionDataTimeoutRunnable, WAIT_TIME);
        confirmProvisionAction = new TuyaFastConfirmProvisionAction();
        confirmProvisionAction.executeSend(mConnectedAddress, DEFAULT_APP_KEY, mDefaultMeshTransport, SigMeshLocalManager
                        .getInstance
                                ().getProvisionerAddress(), dst,
                new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "step3confirmProvisionAction onSuccess: ");
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(TAG, "step3confirmProvisionAction onFailure() called with: code = [" + code + "], error = [" +
                                error + "]");
                    }
                });
    }

    /**
     * 收到设备对秘钥信息的二次确认
     *
     * @param meshMessage
     */
    private synchronized void receiveFastConfirmProvisionData(FastConfirmProvisionState meshMessage) {

        // Cancels the pending timeout, then marks as confirmed the device whose mesh address
        // matches the source, counting only devices that answered step 1. If any such device is
        // still unconfirmed, the wait is re-armed; otherwise step 4 starts.
        mHandler.removeCallbacks(provisionDataTimeoutRunnable);
        boolean isSomeDeviceNotReceive = false;
        for (ProvisionItem item : itemList) {
            if (item.isAcceptDeviceInfo && meshMessage.getSrcAddress() == item.searchDeviceBean.getMeshAddress()) {
                item.isAcceptProvisionConfirm = true;
                continue;
            }
        }
        for (ProvisionItem item : itemList) {
            if (item.isAcceptDeviceInfo && !item.isAcceptProvisionConfirm) {
                isSomeDeviceNotReceive = true;
                break;
            }
        }
        if (isSomeDeviceNotReceive) {
            mHandler.postDelayed(provisionDataTimeoutRunnable, WAIT_TIME);
        } else {
            startStep4();
        }
    }

    /**
     * Picks the first device that answered step 1, is unconfirmed and has retries left, and sends
     * the confirmation request to its unicast address. Once no device qualifies, step 4 starts
     * with whatever was confirmed. Each device gets at most TRY_SUM directed retries after the
     * broadcast.
     */
    private void onProvisionDataConfirmTimeout() {
        L.e(TAG, "-------------step3----onProvisionDataConfirm----timeout-------------");
        //判断哪一台设备未收到
        ProvisionItem provisionItem = null;
        for (ProvisionItem item : itemList) {
            if (item.isAcceptDeviceInfo && !item.isAcceptProvisionConfirm && item.needTryStep3()) {
                provisionItem = item;
                break;
            }
        }
        if (provisionItem != null) {
            provisionItem.tryIndexStep3Increase();
            byte[] dst = AddressUtils.getUnicastAddressBytes(provisionItem.searchDeviceBean.getMeshAddress());
            step3ConfirmProvisionData(dst);
        } else {
            startStep4();
        }
    }

    private void startStep4() {
        L.i(TAG, "-------------step3----ConfirmProvisionData----end--------------");
        //配网已取消
        if (isActivatorCancel()) {
            return;
        }
        // Both the confirmation path and the timeout path can reach this point, so the flag keeps
        // step 4 and registration from running twice.
        if (isStep4Started) {
            return;
        }
        isStep4Started = true;
        // Removes every pending runnable on mHandler so no step 1 or step 3 timer fires after this
        // point.
        mHandler.removeCallbacksAndMessages(null);
        step4UpdateNetworkParam();
        // Starts from the item count and subtracts each device that missed either reply. Those
        // devices are reported failed at once and are not registered. For example, 5 devices with
        // one silent in step 1 and one in step 3 gives registerSum 3.
        registerSum = itemList.size();
        for (ProvisionItem item : itemList) {
            if (!(item.isAcceptDeviceInfo && item.isAcceptProvisionConfirm)) {
                registerSum--;
                //未收到回调 视为失败
                onPerFail(item.searchDeviceBean.getMacAdress(), "error", "not accept device data or provision data");
            }
        }
        for (ProvisionItem item : itemList) {
            if (item.isAcceptDeviceInfo && item.isAcceptProvisionConfirm) {
                registerDevice(item.searchDeviceBean);
            }
        }
        // With nothing to register, no registration callback will call onResult, so it is called
        // here to finish the group.
        if (registerSum == 0) {
            onResult();
        }
    }

    /**
     * 第四步，更新网络参数
     */
    private void step4UpdateNetworkParam() {
        L.i(TAG, "-------------step4----UpdateNetworkParam--------------");
        // Broadcast to all nodes. Its result is only logged, and registration does not wait for
        // it.
        updateNetParamAction = new TuyaFastUpdateNetParamAction();
        updateNetParamAction.executeSend(mConnectedAddress, DEFAULT_APP_KEY, mDefaultMeshTransport, SigMeshLocalManager
                        .getInstance
                                ().getProvisionerAddress(), new byte[]{(byte) 0xFF, (byte) 0xFF},
                new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "step4updateNetParamAction onSuccess: ");
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(TAG, "step4updateNetParamAction onFailure() called with: code = [" + code + "], error = [" +
                                error + "]");
                    }
                });
    }

    /**
     * 断开连接
     */
    public void disconnectDevice() {
        // Also called on MTU failure to drop the connection before the group is failed.
        if (mConnectMesh != null) {
            mConnectMesh.onDestroy();
        }
    }


    /**
     * 注册到云端，结果通过callback回调
     *
     * @param sigSearchBean
     * @param callback
     */
    private void registToCloud(final SigMeshSearchDeviceBean sigSearchBean, final IAddSubDevCallback callback) {
        // The node id is rendered as four lowercase hex digits; for example, mesh address 26
        // becomes "001a".
        String nodeId = String.format("%04x", sigSearchBean.getMeshAddress());
        String mac = MeshUtils.normalizeMac(sigSearchBean.getMacAdress());
        String deviceKey = "";

        int productIdentifier = sigSearchBean.getProductIdentifier();
        String productKey = ByteHelper.byteToString(sigSearchBean.getProductId());
        // A device with no product key fails with a fixed error code, and no cloud call is made.
        if (TextUtils.isEmpty(productKey)) {
            callback.onError("210026", "product is null");
            return;
        }
        String uuid = mac;
        int versionIdentifier = sigSearchBean.getVersionIdentifier();
        // The version string is the two bytes of versionIdentifier, each converted with
        // byteToString and joined by a dot.
        byte[] v_version = ByteHelper.intToByte2(versionIdentifier);
        String version = ByteHelper.byteToString(new byte[]{v_version[0]}) + "." + ByteHelper.byteToString(new byte[]{v_version[1]});
        String company = "07d0";
        String categoryByModel = "07d0";


        L.d(TAG, String.format("" +
                        "registCustomCodeForFinale: nodeId:%s mac:%s devcieKey:%s productKey:%s productIdentifier:%d   " +
                        "version:%s  " +
                        "company:%s  categoryModel:%s",
                nodeId, mac, deviceKey, productKey, productIdentifier, version, company, categoryByModel));
        final Map map = new HashMap();

        // isFK is true only when productIdentifier equals 1. The map is serialized to JSON and
        // sent as the extra data of addSubDev.
        map.put("isFK", productIdentifier == 1);
        map.put("companyId", company);
        map.put("vendorId", categoryByModel);
        JSONObject jsonObject = new JSONObject(map);
        mTuyaBlueMesh.addSubDev(uuid, nodeId, productKey, version, deviceKey, mac, jsonObject.toJSONString(), new
                IAddSubDevCallback() {
                    @Override
                    public void onSuccess(DeviceBean devBean) {
                        L.d(TAG, "addNodeIdToCloud onSuccess devBean:name" + devBean.getName() + "  mac:" + sigSearchBean
                                .getMacAdress());
                        // After the cloud accepts the device, a location update is requested for
                        // its new device id before success is reported.
                        new MeshBusiness().gwLocationUpdate(devBean.getDevId());
                        callback.onSuccess(devBean);
                    }

                    @Override
                    public void onError(String errorCode, String error) {
                        L.d(TAG, "addNodeIdToCloud onError:" + errorCode + "  " + error);
                        // The caller receives the fixed code "210026", with the cloud's error code
                        // passed in the message position.
                        callback.onError("210026", errorCode);
                    }
                });
    }

    /**
     * Progress of one device. The receive handlers set the two flags, and the counters limit how
     * many retries step 1 and step 3 make for this device.
     */
    public static class ProvisionItem {
        /**
         * Retries allowed per step beyond the first attempt, so a device gets at most three
         * address sends.
         */
        public static final int TRY_SUM = 2;
        public SigMeshSearchDeviceBean searchDeviceBean;
        public boolean isAcceptProvisionConfirm = false;//返回秘钥信息确认
        public boolean isAcceptDeviceInfo = false;//设备返回设备信息
        /**
         * Index of this item in itemList; step 1 uses it to find the next device.
         */
        public int itemPosition = 0;

        private int tryIndexStep3 = 0;//尝试去重试次数
        private int tryIndexStep1 = 0;//尝试去重试次数

        public boolean needTryStep3() {
            return tryIndexStep3 < TRY_SUM;
        }

        public void tryIndexStep3Increase() {
            tryIndexStep3++;
        }

        public boolean needTryStep1() {
            return tryIndexStep1 < TRY_SUM;
        }

        public void tryIndexStep1Increase() {
            tryIndexStep1++;
        }
    }


}
