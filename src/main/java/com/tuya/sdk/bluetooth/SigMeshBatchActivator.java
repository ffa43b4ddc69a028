/*
 * Drives fast provisioning of a batch of mesh devices in rounds. startBatch indexes the devices by
 * normalized MAC and hands them to a connect module. Once it connects, onConnected sets up a local
 * mesh layer and requestNodeIds fetches one address per device from the server. Each round
 * broadcasts a search, collects node-id replies that arrive through onData, and passes up to
 * GROUP_SIZE_LIMIT replying nodes to the subclass through onNodesReady. finishGroupPairing starts
 * another round while devices remain unanswered and otherwise tears everything down; errors or a
 * round with no replies fail every remaining device.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.provisioner.fast.FastDefaultNodeIdModelState;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link SigBatchActivator} implementation for providing Sig mesh configuration for a group of
 * devices.
 *
 */
public abstract class SigMeshBatchActivator extends SigBatchActivator implements SigMeshBatchConnectModule.DataCallback, SigMeshBatchConnectModule.ResultCallback {

    public static final String LOG_TAG = "SigMeshBatchActivatorPrepare";

    /**
     * Once this many replying nodes are collected, a round closes early, and further devices wait
     * for the next round.
     */
    public static final int GROUP_SIZE_LIMIT = 10;
    /**
     * Delay in milliseconds before nodeIdSearchTask closes a round; each accepted reply re-arms
     * it, so it effectively counts from the last reply.
     */
    public static final int TIMEOUT_MS = 5000;

    /**
     * Fixed network key string written into the local mesh setup in onConnected.
     */
    public static String networkKey = "07D01433A954A460AD1689E6594F07DA";
    /**
     * Fixed app key string used in the local mesh setup and passed to every search command.
     */
    public static String appKey = "D084119FFB2D44CB70E9F23D194E8F35";
    public final ITuyaBlueMesh blueMesh;

    public FastModelParser modelParser;
    public SigMeshBatchConnectModule groupPairer;
    public SigMeshBean meshBean;

    /**
     * Network layer taken from the local manager in onConnected; it parses incoming packets and
     * sends searches, and it is null until onConnected runs.
     */
    public MeshMessageContext meshNetwork;
    /**
     * MAC of the device the connect module reached, in the form it was reported, which may include
     * colons; a reply from this device is held back in foundNode.
     */
    public String targetMac;

    public int deviceCount = 0;
    /**
     * Devices that have not yet answered a search, keyed by upper-case MAC without colons. Replies
     * remove entries, so whatever is left is retried by the next round or failed.
     */
    public ConcurrentHashMap<String, SigMeshSearchDeviceBean> devicesByMac = new ConcurrentHashMap<>();
    /**
     * Nodes collected in the current round; this same list object is handed to onNodesReady and is
     * cleared when the next round starts.
     */
    public List<SigRetryCounter> readyNodes = new ArrayList<>();
    /**
     * Set when the round has enough nodes or every device has answered; after that, replies only
     * push back groupPairFinishTask.
     */
    public boolean readyForGroupPair = false;
    /**
     * Set when either task closes the round; replies that arrive afterwards are ignored until
     * scheduleRestart clears it.
     */
    public boolean startForGroupPair = false;
    /**
     * Reply from the connected target, kept apart so it joins readyNodes only after all others
     * answered, or when it is the only reply in a round.
     */
    public SigRetryCounter foundNode = null;

    public SigMeshBatchActivator(SigMeshBean sigMeshBean, List<SigMeshSearchDeviceBean> sigMeshBeans) {
        super(sigMeshBeans);
        this.meshBean = sigMeshBean;
        this.modelParser = new FastModelParser();
        blueMesh = new BlueMeshClient3(sigMeshBean.getMeshId());

    }

    /**
     * Asks the server for deviceCount node ids for this mesh. On success the ids become the
     * devices' mesh addresses and the first search round is scheduled.
     */
    private void requestNodeIds() {

        final SigMeshNodeIdFetcher fetcher = new SigMeshNodeIdFetcher();
        fetcher.fetchNodeIds(meshBean.getMeshId(), deviceCount, new ITuyaDataCallback<List<Integer>>() {

            @Override
            public void onSuccess(List<Integer> data) {

                if (isStopped()) {
                    return;
                }

                // The server must return exactly one id per device; any other count fails the
                // whole batch.
                if (data.size() != deviceCount) {
                    failAllDevices("error", "nodeId is not enough");
                    return;
                }

                int index = 0;

                // Ids are paired with devices by position in the map's iteration order. The hex
                // form is only logged: for example, id 258 becomes bytes 0x01 0x02 and the text
                // 0102.
                for (SigMeshSearchDeviceBean sigMeshSearchDeviceBean : devicesByMac.values()) {
                    SearchDeviceBean value = sigMeshSearchDeviceBean;
                    value.setMeshAddress(data.get(index));
                    String nodeId = ByteUtils9.bytesToHex(ByteUtils9.shortToBytesBE(data.get(index)));

                    L.i(LOG_TAG, "----prepare----getNodeIdFromServer mac[" + value.getMacAdress() + "] " +
                            "nodeId:" + nodeId);

                    index++;

                }
                scheduleRestart();
            }

            @Override
            public void onError(String errorCode, String error) {
                if (isStopped()) {
                    return;
                }
                failAllDevices(errorCode, error);
            }
        });


    }

    /**
     * Reports failure for every device still in devicesByMac (devices that already answered are
     * not reported), destroys the connect module and ends the batch.
     */
    private void failAllDevices(String errorCode, String errorMsg) {
        L.e(LOG_TAG,"onAllGroupDeviceBeanFail() called with: errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
        for (SigMeshSearchDeviceBean value : devicesByMac.values()) {
            onDeviceFail(value.getMacAdress(), errorCode, errorMsg);
        }
        if (groupPairer != null) {
            groupPairer.onDestroy();
            groupPairer = null;
        }
        finishGroup();

    }
    /**
     * After one second, resets the round state, broadcasts a search and arms nodeIdSearchTask as
     * the timeout for collecting replies.
     */
    private void scheduleRestart() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readyForGroupPair = false;
                startForGroupPair = false;
                readyNodes.clear();

                searchDeviceFromNet();
                mainHandler.postDelayed(nodeIdSearchTask, TIMEOUT_MS);
            }
        }, 1000);

    }
    /**
     * Round timeout, which runs when no reply has re-armed it within TIMEOUT_MS. Setting
     * startForGroupPair first makes assembleNodeFromPair ignore any later replies. If only the
     * target replied, it is used alone, and a round with no reply at all fails every remaining
     * device.
     */
    public Runnable nodeIdSearchTask = new Runnable() {
        @Override
        public void run() {
            startForGroupPair = true;
            mainHandler.removeCallbacks(groupPairFinishTask);
            if (readyNodes.size() > 0) {
                onNodesReady(readyNodes);
            } else if(foundNode != null) {
                readyNodes.add(foundNode);
                foundNode = null;
                onNodesReady(readyNodes);
            } else {
                // All nodes at the same time fail
                failAllDevices("error", "search NodeId timeout :No NodeId found");
            }
        }
    };

    /**
     * Broadcasts a fast search through the connected target using the app key and the network
     * layer. The send result is only logged, and replies come back through onData.
     */
    private void searchDeviceFromNet() {
        FastSearchCommand command = new FastSearchCommand(new byte[]{
                (byte) 0xFF, (byte) 0xFF
        }, new byte[]{
                (byte) 0x20, (byte) 0x00
        });
        command.configure(
                targetMac,
                appKey,
                meshNetwork,
                SigMeshLocalManager.getInstance().getDefaultPayload(),
                new byte[]{(byte) 0xFF, (byte) 0xFF},
                new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {
                        L.i(LOG_TAG,"searchForDeviceFromNet onSuccess: deviceBean mac= ");
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(LOG_TAG,"searchForDeviceFromNet code = " + code +", error = " + error);
                    }
                });
    }

    private void parseNotification(byte[] data) {
        // Only packets whose first byte is zero are handled; others are dropped. A null parse
        // result means a segmented message is still incomplete, control messages are ignored, and
        // a decryption failure is logged and the packet dropped.
        if (data[0] == 0) {
            //本地解密
            try {
                Message message = meshNetwork.parseMessage(data);
                if (message != null) {
                    if (!(message instanceof ControlMessage)) {
                        MeshMessage meshMessage = modelParser.parseAccessMessage((AccessMessage) message);
                        if (meshMessage != null) {
                            receiveMessage(meshMessage);
                        } else  {
                            L.d(LOG_TAG,"parseNotifications parse access message is fail");
                        }
                    }
                } else {
                    L.v(LOG_TAG,"parseNotifications Message reassembly may not be completed yet!");
                }
            } catch (ExtendedInvalidCipherTextException e) {
                L.e(LOG_TAG,"Decryption failed in " + e.getTag() + " : " + e.getMessage());
            }
        }
    }
    private void receiveMessage(final MeshMessage meshMessage) {
        L.i(LOG_TAG,"ReceiveMessage: meshMessage src = 0x" + ByteUtils9.bytesToHex(meshMessage.getSrc()) + ",dst = 0x" + ByteUtils9.bytesToHex(meshMessage.getDst()) + "， meshMessage = " + meshMessage);
        // A node-id reply feeds round assembly with the sender's MAC in upper case and its source
        // address read as a big-endian 16-bit value; every other message goes to the subclass.
        if (meshMessage instanceof FastDefaultNodeIdModelState) {
            FastDefaultNodeIdModelState msg = (FastDefaultNodeIdModelState) meshMessage;
            String defaultMac = msg.getMac().toUpperCase();
            assembleNodeFromPair(
                    defaultMac,
                    ByteUtils9.bytesToShortBE(meshMessage.getSrc()));
        } else {
            onMeshMessage(meshMessage);
        }
    }
    /**
     * Runs under the instance lock. Example with 12 devices: the first 10 non-target replies fill
     * readyNodes, readyForGroupPair is set and groupPairFinishTask is armed. Replies after that
     * remove no devices but each postpones the task by one second, and the two devices left over
     * wait for the next round.
     */
    private synchronized void assembleNodeFromPair(String mac, int nodeId) {
        L.d(LOG_TAG, "assembleDefaultNoIdFromPair() called with: mac = [" + mac + "], nodeId = [" + HexDumpUtils.toHexString(ByteUtils5.uint16ToBytesBE(nodeId)) + "] ,readyForGroupPair= " + readyForGroupPair + ",startForGroupPair = " + startForGroupPair);
        if (startForGroupPair) {
            return;
        }
        if (!readyForGroupPair) {
            // Each accepted reply pushes the round timeout back by TIMEOUT_MS.
            mainHandler.removeCallbacks(nodeIdSearchTask);
            mainHandler.postDelayed(nodeIdSearchTask, TIMEOUT_MS);
            // Removing the entry means a second reply from the same MAC finds nothing and is only
            // logged.
            SigMeshSearchDeviceBean deviceBean = devicesByMac.remove(mac);
            if (deviceBean != null) {
                SigRetryCounter counter = new SigRetryCounter();
                // errorCount carries the replied node id here.
                counter.errorCount = nodeId;
                counter.device = deviceBean;
                // targetMac may contain colons while the reply MAC does not, so the colons are
                // stripped before comparing, ignoring case.
                if (targetMac.replace(":", "").equalsIgnoreCase(mac)) {
                    L.w(LOG_TAG, "assembleDefaultNoIdFromPair: found ");
                    foundNode = counter;
                } else {
                    readyNodes.add(counter);
                }

                // Once every device has answered, the held-back target is appended, so it comes
                // last.
                if (devicesByMac.values().size() == 0 && foundNode != null) {
                    readyNodes.add(foundNode);
                    foundNode = null;
                }

                // Closes the round after a one-second grace period when the size limit is reached
                // or no device is left to answer.
                if (readyNodes.size() >= GROUP_SIZE_LIMIT || devicesByMac.values().size() == 0) {
                    readyForGroupPair = true;
                    mainHandler.removeCallbacks(groupPairFinishTask);
                    mainHandler.postDelayed(groupPairFinishTask, 1000);
                }
            } else {
                L.w(LOG_TAG,"Not found goal device mac = [" + mac + "], nodeId = [" + nodeId + "]");
            }
        } else if (readyNodes.size() > 0) {
            L.d(LOG_TAG, "assembleDefaultNoIdFromPair: refresh time delay ");
            mainHandler.removeCallbacks(groupPairFinishTask);
            mainHandler.postDelayed(groupPairFinishTask, 1000);
        }
    }

    /**
     * End of the grace period: marks the round closed and cancels both timers so the round is
     * handed over once, then passes the collected nodes on.
     */
    public Runnable groupPairFinishTask = new Runnable() {
        @Override
        public void run() {
            startForGroupPair = true;
            mainHandler.removeCallbacks(groupPairFinishTask);
            mainHandler.removeCallbacks(nodeIdSearchTask);
            if (readyNodes.size() > 0) {
                onNodesReady(readyNodes);
            }
        }
    };
    /**
     * Start the batch provisioning process.
     *
     * @param devices Result of discovery
     */
    @Override
    public void startBatch(List<SigMeshSearchDeviceBean> devices) {

        // A null or empty list ends the batch at once.
        if (devices == null || devices.size() == 0) {
            finishGroup();
            return;
        }
        deviceCount = devices.size();
        // MACs are normalized to upper case without colons to match reply MACs, which are compared
        // in that form.
        devicesByMac.clear();
        for (SigMeshSearchDeviceBean device : devices) {
            String macKey = device.getMacAdress();
            macKey = macKey.replace(":","");
            macKey = macKey.toUpperCase();
            devicesByMac.put(macKey, device);
        }

        // This object serves as both data and result callback: connection events arrive in
        // onConnected or onError4, and packets arrive in onData.
        groupPairer = new SigMeshBatchConnectModule(this, this);
        groupPairer.onDevicesFound(devices);
    }

    @Override
    public void onFinished() {
        // The null check lets this run safely after failAllDevices or finishGroupPairing has
        // already released the module.
        if (groupPairer != null) {
            groupPairer.onDestroy();
            groupPairer = null;
        }
    }

    // SigMeshBatchConnectModule.ResultCallback
    @Override
    public void onConnected(SearchDeviceBean device) {
        L.i(LOG_TAG,"----prepare3----onConnectAndNotificationSuccess: onSuccess = " + device.getMacAdress());
        // The connected device becomes the relay for all later searches.
        targetMac = device.getMacAdress();
        meshNetwork = SigMeshLocalManager.getInstance().getNetworkLayer();

        SigMeshBean sigMeshBean = new SigMeshBean();
        sigMeshBean.setAppkey(appKey);
        sigMeshBean.setNetWorkkey(networkKey);

        TuyaSigMeshBean demoSigMeshBean = SigMeshBeanConverter.createSigMeshBean(sigMeshBean, device, null);

        // Sets up the local fast-provisioning manager with the fixed keys; the listener ignores
        // control messages and returns null from handleData. Node ids are requested only after
        // this setup.
        SigMeshLocalManager.getInstance().initSigMeshFastLocalManager(
                demoSigMeshBean.getProvisionedMeshNode(),
                sigMeshBean.getAppkey(),
                sigMeshBean.getNetWorkkey(),
                new byte[]{
                        0x62,
                        0x00
                },

                new ControlMessageListener() {

                    @Override
                    public void onControlMessage(ControlMessage controlMessage) {

                    }

                    @Override
                    public byte[] handleData(byte[] data) {
                        return null;
                    }
                });

        requestNodeIds();


    }

    @Override
    public void onError4(String code, String error) {
        // A connect failure fails the whole batch.
        failAllDevices(code, error);
    }


    // SigMeshBatchConnectModule.DataCallback

    @Override
    public void onData(byte[] data) {
        parseNotification(data);
    }

    /**
     * Ends a round. If any device has not yet answered, tracking is reset and a new round is
     * scheduled; otherwise the connect module is released and the batch ends.
     */
    public void finishGroupPairing() {
        L.d(LOG_TAG, "onGroupActivatorFinish: ");
        if (devicesByMac.values().size() != 0) {
            initTrackParams();
            scheduleRestart();
        } else {
            //结束
            if (groupPairer != null) {
                groupPairer.onDestroy();
                groupPairer = null;
            }
            finishGroup();

        }
    }

    // abstract

    public abstract void onNodesReady(List<SigRetryCounter> devices);
    /**
     * Receives every parsed access message other than node-id replies.
     */
    public abstract void onMeshMessage(MeshMessage accessMessage);

}
