/*
 * Prepares each group for pairing. It connects to the devices, fetches one real node address per
 * device from the server, then collects the default node id that each device reports over the
 * default network. It hands the collected items to a subclass through startGroupActivator. Replies
 * arrive in parseNotifications; default node id reports are matched against deviceBeansMap, and
 * other mesh messages go to onReceiveMessage. Timers on the shared handler decide when pairing
 * starts: one second after a batch is complete, or five seconds after the last report.
 * onGroupActivatorFinish searches again while any device is still unmatched and otherwise ends the
 * run.
 */
package com.tuya.sdk.sigmesh.fast;

import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.TuyaFastSearchForAction;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.provisioner.fast.FastDefaultNodeIdModelState;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.transport.TransportLayerCallback;
import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.utils.ByteParser;
import com.tuya.sdk.sigmesh.utils.ByteUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SigMeshBatchActivatorPrepare extends SigMeshBatchActivatorBase implements FastSigMeshConnectModule.ComponentNotification, FastSigMeshConnectModule.ComponentCallback {

    private static final String TAG = "SigMeshBatchActivatorPrepare";

    /**
     * Number of collected items at which a batch is marked ready to pair.
     */
    private static final int BATCH_CONFIG_COUNT = 10;
    //搜索默认Node id的超时时间
    private static final int SEARCH_DEFAULT_NODE_ID_TIMEOUT = 5 * 1000;

    protected static String DEFAULT_NET_X = "";

    protected static String DEFAULT_APP_Y = "";

    /**
     * Size of the current group, used as the count of node addresses requested from the server and
     * expected back.
     */
    private int total_size = 0;

    protected final ITuyaBlueMesh mTuyaBlueMesh;

    /**
     * 正在连接的设备的mac地址
     */
    protected String mConnectedAddress;
    protected MeshTransport mDefaultMeshTransport;

    //mesh config
    protected SigMeshBean sigMeshBean;

    /**
     * Devices in the current group that have not yet been matched to a default node id report;
     * each match removes its entry, so an empty map means every device was matched.
     */
    private ConcurrentHashMap<String, SigMeshSearchDeviceBean> deviceBeansMap = new ConcurrentHashMap<>();

    private SigMeshFastParseModel parseModel;

    private FastSigMeshConnectModule connectModule;

    /**
     * Items collected for the next startGroupActivator call; cleared at the start of each search
     * round.
     */
    private List<ProvisionItem> provisionItemList = new ArrayList<>();

    /**
     * True once the batch is complete; after that, further reports only push back the start delay.
     */
    private boolean readyForGroupPair = false;
    /**
     * True once pairing has been started for this round; reports arriving after that are ignored.
     */
    private boolean startForGroupPair = false;

    /**
     * Item for the directly connected device, held back so that it is appended last to the list.
     */
    private ProvisionItem connectProvisionItem = null;


    public SigMeshBatchActivatorPrepare(SigMeshBean sigMeshBean, List<SigMeshSearchDeviceBean> searchDeviceBeans) {
        super(searchDeviceBeans);
        this.sigMeshBean = sigMeshBean;
        parseModel = new SigMeshFastParseModel();
        mTuyaBlueMesh = new TuyaCloudBlueMeshDevice(sigMeshBean.getMeshId());
    }

    @Override
    void startBatchActivator(List<SigMeshSearchDeviceBean> deviceBeanList) {
        // An empty group ends the whole run instead of moving on to the next group.
        if (deviceBeanList == null || deviceBeanList.size() == 0) {
            onActivatorFinish();
            return;
        }
        total_size = deviceBeanList.size();
        deviceBeansMap.clear();
        //Do not modify the mac address format, keep consistent with the format in the protocol
        for (SigMeshSearchDeviceBean bean : deviceBeanList) {
            // The key format must match the MAC in default node id reports, which
            // dealWithReceiveMessage upper-cases: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
            String key = bean.getMacAdress().replace(":", "").toUpperCase();
            deviceBeansMap.put(key, bean);
        }
        // A new connect module is made for each group, and this object receives both its
        // notifications and its callbacks.
        connectModule = new FastSigMeshConnectModule(this, this);
        connectModule.startConnectModule(deviceBeanList);
    }

    @Override
    void stopBatchActivator() {
        if (connectModule != null) {
            connectModule.onDestroy();
            connectModule = null;
        }
    }

    @Override
    public void onConnectAndNotificationSuccess(SearchDeviceBean searchDeviceBean) {
        //默认节点配网
        L.i(TAG, "----prepare3----onConnectAndNotificationSuccess: onSuccess = " + searchDeviceBean.getMacAdress());
        mConnectedAddress = searchDeviceBean.getMacAdress();
        mDefaultMeshTransport = SigMeshLocalManager.getInstance().getMeshTransport();

        // Built only to carry the default keys; the local manager below uses them so that the
        // search and the replies go over the default network.
        SigMeshBean defaultMeshBean = new SigMeshBean();
        defaultMeshBean.setAppkey(DEFAULT_APP_Y);
        defaultMeshBean.setNetWorkkey(DEFAULT_NET_X);

        TuyaSigMeshBean tuyaSigMeshBean = MeshUtil.toTuyaSigMeshBean(defaultMeshBean, searchDeviceBean, null);
        //Set the information of the operation pairing device
        SigMeshLocalManager.getInstance().initSigMeshFastLocalManager(
                tuyaSigMeshBean.getProvisionedMeshNode(),
                defaultMeshBean.getAppkey(),
                defaultMeshBean.getNetWorkkey(),
                new byte[]{},
                new TransportLayerCallback() {
                    @Override
                    public void sendSegmentAcknowledgementMessage(ControlMessage controlMessage) {
                        //设置为空，不处理该指令
                    }

                    @Override
                    public byte[] getDeviceKeyByNodeId(byte[] src) {
                        //设置为空， 不处理该协议
                        return null;
                    }
                }
        );

        // Node addresses are requested only after the transport is set up, because the search that
        // follows sends through it.
        initNodeIdFromServer();
    }

    @Override
    public void onModuleFail(String errorCode, String errorMsg) {
        onAllGroupDeviceBeanFail(errorCode, errorMsg);
    }

    @Override
    public void onUnSecretNotify(byte[] frame) {
        //处理没加密的notification数据
        parseNotifications(frame);
    }

    private void initNodeIdFromServer() {
        FastSigMeshNodeModule meshNodeModule = new FastSigMeshNodeModule();
        meshNodeModule.getNodeIdFromServer(sigMeshBean.getMeshId(), total_size, new ITuyaDataCallback<List<Integer>>() {
            @Override
            public void onSuccess(List<Integer> result) {
                // Results that arrive after a cancel are dropped without any callback.
                if (isActivatorCancel()) {
                    return;
                }
                // The count must match exactly, otherwise every device in the group fails.
                if (result.size() != total_size) {
                    onAllGroupDeviceBeanFail("error", "nodeId is not enough");
                    return;
                }
                int index = 0;
                // Addresses are assigned in the map's iteration order, which ConcurrentHashMap
                // does not tie to scan order, so which device gets which address is not fixed by
                // the input list.
                for (SigMeshSearchDeviceBean deviceBean : deviceBeansMap.values()) {
                    deviceBean.setMeshAddress(result.get(index));
                    L.i(TAG, "----prepare----getNodeIdFromServer mac[" + deviceBean.getMacAdress() + "] nodeId:" + ByteHelper.bytesToHexString(ByteHelper.intToByte2(result.get(index))));
                    index++;
                }
                //Search the default node ID to assemble all search data packets, and then set the address calling method.
                searchDefaultNodeIdForConfig();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (isActivatorCancel()) {
                    return;
                }
                onAllGroupDeviceBeanFail(errorCode, errorMessage);
            }
        });
    }

    /**
     * Devices already matched and removed from the map get no per-device report here; after this
     * the whole run ends, not just this group.
     */
    private void onAllGroupDeviceBeanFail(String errorCode, String errorMsg) {
        L.e(TAG, "onAllGroupDeviceBeanFail() called with: " + "errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        for (SigMeshSearchDeviceBean deviceBean : deviceBeansMap.values()) {
            onPerFail(deviceBean.getMacAdress(), errorCode, errorMsg);
        }
        if (connectModule != null) {
            connectModule.onDestroy();
            connectModule = null;
        }
        onActivatorFinish();
    }

    private void searchDefaultNodeIdForConfig() {
        // The search goes out one second later, and only then is the five-second timeout armed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readyForGroupPair = false;
                startForGroupPair = false;
                provisionItemList.clear();

                searchForDeviceFromDefaultNet();//发送指令，获取未配网的设备信息
                mHandler.postDelayed(searchForDefaultNodeIdTimeout, SEARCH_DEFAULT_NODE_ID_TIMEOUT);
            }
        }, 1000);
    }

    /**
     * Runs when no report has come for five seconds: it starts with what was collected, or with
     * only the connected device if that was the one reply, or else fails the group.
     */
    private Runnable searchForDefaultNodeIdTimeout = new Runnable() {
        @Override
        public void run() {
            startForGroupPair = true;
            mHandler.removeCallbacks(startTimeRunnable);
            if (provisionItemList.size() > 0) {
                startGroupActivator(provisionItemList);
            } else if (connectProvisionItem != null) {
                provisionItemList.add(connectProvisionItem);
                connectProvisionItem = null;
                startGroupActivator(provisionItemList);
            } else {
                onAllGroupDeviceBeanFail("error", "search NodeId timeout :No NodeId found");
            }
        }
    };

    private void searchForDeviceFromDefaultNet() {
        TuyaFastSearchForAction searchForAction = new TuyaFastSearchForAction(new byte[]{(byte) 0xFF, (byte) 0xFF}, new byte[]{});
        searchForAction.executeSend(mConnectedAddress, DEFAULT_APP_Y, mDefaultMeshTransport,
                SigMeshLocalManager.getInstance().getProvisionerAddress(),
                new byte[]{(byte) 0xFF, (byte) 0xFF}, new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                        L.i(TAG, "searchForDeviceFromNet onSuccess: deviceBean mac= ");
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(TAG, "searchForDeviceFromNet code = " + code + ", error = " + error);
                    }
                });
    }

    /**
     * Only frames whose first byte is 0x00 are parsed further here.
     */
    private void parseNotifications(byte[] pdu) {
        if (pdu[0] == 0x03) {
            //TODO 暂时不处理控制信息
        } else if (pdu[0] == 0x00) {
            //access PDu
            try {
                // Decryption failures throw and are caught below, so the frame is logged and
                // dropped.
                Message message = mDefaultMeshTransport.parsePdu(pdu);
                if (message != null) {//TODO 需要处理控制信息么？
                    if (!(message instanceof ControlMessage)) { //暂时不处理控制信令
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

    private void dealWithReceiveMessage(MeshMessage meshMessage) {
        L.i(TAG, "ReceiveMessage: meshMessage" + " src = " + "0x" + ByteHelper.bytesToHexString(meshMessage.getSrc())
                + ",dst = " + "0x" + ByteHelper.bytesToHexString(meshMessage.getDst()) + "， meshMessage = " + meshMessage);

        if (meshMessage instanceof FastDefaultNodeIdModelState) {//notifies default nodeId of device
            // Upper-cased to match the deviceBeansMap keys.
            String mac = ((FastDefaultNodeIdModelState) meshMessage).getMac().toUpperCase();
            //判断接受到的没有Default NodeId设备mac地址是否在我们的扫描数组里面，避免上报不是本次扫描的数据
            assembleDefaultNoIdFromPair(mac, ByteHelper.byte2ToInt(meshMessage.getSrc()));
        } else {
            onReceiveMessage(meshMessage);
        }
    }

    /**
     * Synchronized so that concurrent notifications do not interleave the map removal with the
     * list updates.
     */
    private synchronized void assembleDefaultNoIdFromPair(String mac, int nodeId) {
        L.d(TAG, "assembleDefaultNoIdFromPair() called with: " + "mac = [" + mac + "], nodeId = [" + ByteParser.bytesToString(ByteUtil.intToByte2(nodeId)) + "] ,readyForGroupPair= " + readyForGroupPair + ",startForGroupPair = " + startForGroupPair);
        //启动配网后，读取默认的nodeId也不在进行归位
        if (startForGroupPair) {
            return;
        }
        if (!readyForGroupPair) {
            // Each report restarts the five-second timeout, so the search keeps waiting while
            // reports keep coming.
            mHandler.removeCallbacks(searchForDefaultNodeIdTimeout);
            mHandler.postDelayed(searchForDefaultNodeIdTimeout, SEARCH_DEFAULT_NODE_ID_TIMEOUT);
            SigMeshSearchDeviceBean searchDeviceBean = deviceBeansMap.remove(mac);//过滤掉不需要设置默认Node id的设备信息
            // Unknown MACs, or MACs already matched, give null and are only logged, so a repeated
            // report is never added twice.
            if (searchDeviceBean != null) {
                ProvisionItem item = new ProvisionItem();
                item.defaultNodeId = nodeId;
                item.searchDeviceBean = searchDeviceBean;
                // mConnectedAddress has colons, so they are stripped and the comparison ignores
                // case.
                if (this.mConnectedAddress.replace(":", "").equalsIgnoreCase(mac)) {
                    //正在连接的设备放在最后一个
                    L.w(TAG, "assembleDefaultNoIdFromPair: found ");
                    connectProvisionItem = item;
                } else {
                    provisionItemList.add(item);
                }
                // Once every other device is matched, the held-back connected item is appended
                // last.
                if (deviceBeansMap.values().size() == 0 && connectProvisionItem != null) {
                    provisionItemList.add(connectProvisionItem);
                    connectProvisionItem = null;
                }
                // Example: in a group of 5, the fifth matching report empties the map, so the
                // batch is ready and pairing starts one second later.
                if (provisionItemList.size() >= BATCH_CONFIG_COUNT ||
                        deviceBeansMap.values().size() == 0) {
                    readyForGroupPair = true;
                    mHandler.removeCallbacks(startTimeRunnable);
                    mHandler.postDelayed(startTimeRunnable, 1 * 1000);
                }
            } else {
                L.w(TAG, "Not found goal device mac = [" + mac + "], nodeId = [" + nodeId + "]");
            }
        } else if (provisionItemList.size() > 0) {
            L.d(TAG, "assembleDefaultNoIdFromPair: refresh time delay ");
            mHandler.removeCallbacks(startTimeRunnable);
            mHandler.postDelayed(startTimeRunnable, 1 * 1000);
        }
    }

    /**
     * Marks pairing as started and cancels both timers; the subclass receives the live list, which
     * the next search round clears.
     */
    private Runnable startTimeRunnable = new Runnable() {
        @Override
        public void run() {
            startForGroupPair = true;
            mHandler.removeCallbacks(startTimeRunnable);
            mHandler.removeCallbacks(searchForDefaultNodeIdTimeout);
            if (provisionItemList.size() > 0) {
                startGroupActivator(provisionItemList);
            }
        }
    };

    /**
     * Called after a batch is paired: devices still unmatched get a new search round with a fresh
     * begin time, otherwise the connection is torn down and the run ends.
     */
    protected void onGroupActivatorFinish() {
        L.d(TAG, "onGroupActivatorFinish: ");
        if (deviceBeansMap.values().size() != 0) {
            updateEventStartTime();
            searchDefaultNodeIdForConfig();
        } else {
            if (connectModule != null) {
                connectModule.onDestroy();
                connectModule = null;
            }
            onActivatorFinish();
        }
    }

    abstract void onReceiveMessage(MeshMessage meshMessage);

    abstract void startGroupActivator(List<ProvisionItem> deviceBeanList);
}
