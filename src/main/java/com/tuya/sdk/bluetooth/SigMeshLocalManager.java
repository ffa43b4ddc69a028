/*
 * Holds one SIG mesh session's state (node, keys, default source address bytes, IV index, sequence
 * number, MTU) and connects a MeshMessageContext that reacts to incoming control messages. One of
 * the two init methods must run first: it stores the node and keys, initialises the network layer
 * and installs a callback. That callback filters messages by source against the default payload,
 * has the network layer process each accepted one, and sends the result to the node's MAC through
 * a proxy command. Node and default payload are read through the static INSTANCE, while the
 * network layer comes from the instance that installed the callback.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.smart.sdk.TuyaSdk;

import java.nio.ByteBuffer;

public class SigMeshLocalManager {
    /**
     * Built during class initialization, so the constructor's TuyaSdk.getApplication() call runs
     * on first use of this class.
     */
    public static final SigMeshLocalManager INSTANCE = new SigMeshLocalManager();

    public static SigMeshLocalManager getInstance() {
        return INSTANCE;
    }
    public static final String TAG = "SigMeshLocalManager";
    /**
     * Compared with each control message's source address in the init callbacks.
     */
    public byte[] defaultPayload = {0x00, (byte) 0xAA};
    public byte[] ivIndex;
    public String netKey;
    public String appKey;
    public ProvisionedMeshNode node;
    public int sequenceNumber;
    public ProxyCommandAction currentSender;
    public MeshMessageContext networkLayer;
    /**
     * setMtu stores its argument less 3, so 23 becomes 20, the same as this default.
     */
    public int mtu = 20; //默认
    public SigMeshLocalManager() {
        MeshMessageContext meshMessageContext = new MeshMessageContext(TuyaSdk.getApplication());
        this.networkLayer = meshMessageContext;
    }

    /**
     * Does nothing when INSTANCE has no node; success and failure of the send are both discarded.
     */
    private void sendSegmentedControlMessage(ControlMessage controlMessage) {

        ProvisionedMeshNode node = SigMeshLocalManager.getInstance().getNode();
        if(node==null){
            return;
        }
        ProxyCommandAction command = new ProxyCommand(node.getNodeMac(), new MeshCallbacks.SendCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String code, String errorMsg) {
            }
        }, networkLayer);
        command.setMessage(controlMessage);
        command.sendMessage();
    }

    /**
     * Same flow as the segmented variant, but builds a plain ProxyCommandAction.
     */
    private void sendControlMessage(ControlMessage processMessage) {

        ProvisionedMeshNode node = getInstance().getNode();
        if(node==null){
            return;
        }

        ProxyCommandAction command = new ProxyCommandAction(node.getNodeMac(), new MeshCallbacks.SendCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String code, String errorMsg) {
            }
        }, networkLayer);
        command.setMessage(processMessage);
        command.sendMessage();
    }

    /**
     * Static bridges the init callbacks use to reach a given manager's network layer and private
     * send methods.
     */
    public static MeshMessageContext getNetworkLayerOf(SigMeshLocalManager manager) {
        return manager.networkLayer;
    }

    public static void sendControlMessageFor(SigMeshLocalManager manager, ControlMessage controlMessage) {
        manager.sendControlMessage(controlMessage);
    }

    public static void sendSegmentedControlMessageFor(SigMeshLocalManager manager, ControlMessage controlMessage) {
        manager.sendSegmentedControlMessage(controlMessage);
    }

    public void setMtu(int mtu) {
        this.mtu = (mtu - 3);
    }

    public int getMtu() {
        return mtu;
    }


    /**
     * Returns a copy, or an empty array when unset; setDefaultPayload stores the caller's array
     * without copying.
     */
    public byte[] getDefaultPayload() {
        byte[] defaultPayload = null;
        if(this.defaultPayload!=null){
            defaultPayload= this.defaultPayload.clone();
        }else {
            defaultPayload= new byte[0];
        }
        return defaultPayload;
    }

    public void setDefaultPayload(byte[] defaultPayload) {
        this.defaultPayload = defaultPayload;
    }


    public String getNetKey() {
        return netKey;
    }

    public void setNetKey(String netKey) {
        this.netKey = netKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Lazily creates four zero bytes, then hands out a copy on each call.
     */
    public byte[] getIvIndex() {
        if (ivIndex == null) {
            ivIndex = ByteBuffer.allocate(4).putInt(0).array();
        }
        return ivIndex.clone();
    }

    /**
     * Stored as four big-endian bytes, so 1 becomes 00 00 00 01; init passes its own locally built
     * IV index to the network layer, not this field.
     */
    public void setIvIndex(int ivIndex) {
        this.ivIndex = ByteBuffer.allocate(4).putInt(ivIndex).array();
    }

    public ProxyCommandAction getCurrentSender() {
        return currentSender;
    }

    public void setCurrentSender(ProxyCommandAction currentSender) {
        this.currentSender = currentSender;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Also sets the SequenceGenerator singleton, which readSequenceNumber advances.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
        SequenceGenerator.getInstance().setSequence(sequenceNumber);
    }

    /**
     * The field keeps only the last value drawn from the shared generator.
     */
    public int readSequenceNumber() {
        this.sequenceNumber = SequenceGenerator.getInstance().nextSequence();
        return this.sequenceNumber;
    }

    public ProvisionedMeshNode getNode() {
        return node;
    }

    public void setNode(ProvisionedMeshNode node) {
        this.node = node;
    }
    /**
     * 初始化网络层，只处理来自默认地址且组地址可转换的控制消息
     */
    public void initSigMeshLocalManager(ProvisionedMeshNode node, String appKey, String netKey, byte[] defaultPayload, ControlMessageListener listener) {
        // defaultPayload is cloned, so a null argument throws NullPointerException; the network
        // key uses index 0.
        this.node = node;
        this.appKey = appKey;
        this.netKey = netKey;
        final byte[] ivIndex = ByteBuffer.allocate(4).putInt(0).array();
        final byte[] appKeyBytes = ByteUtils7.stringToBytes(appKey);
        this.defaultPayload = defaultPayload.clone();
        MeshLogger.logDebug(TAG, "initSigMeshLocalManager");
        NetworkKey networkKey= new NetworkKey(0, ByteUtils7.stringToBytes(this.netKey));
        networkLayer.init(networkKey, node, ivIndex, appKeyBytes);
        // Replaces any callback from an earlier init call; the listener's own onMessage is never
        // called, only its transformData.
        networkLayer.setCallback(new ControlMessageListener() {
            @Override
            public void onMessage(ControlMessage controlMessage) {
                MeshLogger.logDebug(TAG, "sendSegmentAcknowledgementMessage ");
                byte[] payload = SigMeshLocalManager.getInstance().getDefaultPayload();
                if (!ByteUtils7.toAddressBytes(controlMessage.getSrc(), false)
                        .equals(ByteUtils7.toAddressBytes(SigMeshLocalManager.getInstance().getDefaultPayload(), false))) {
                    MeshLogger.logError(TAG, "not target src skip");
                    return;
                }
                byte[] groupBytes = controlMessage.getDst();
                // Reads the first two destination bytes big-endian as a signed short; the 0xfff8
                // mask clears the low three bits and the sign extension, so 0xC00D becomes 0xC008.
                int groupAddressData = ByteBuffer.wrap(groupBytes).getShort();
                groupAddressData &= 0xfff8;
                byte[] groupAddressNext = AddressUtils.getUnicastAddressBytes(groupAddressData);
                // A null result drops the message; any other value only lets processing continue.
                byte[] groupIds = listener.transformData(groupAddressNext);
                if (groupIds == null) {
                    return;
                }
                // Processed by the network layer of the manager that installed this callback, then
                // sent unsegmented.
                ControlMessage processMessage = SigMeshLocalManager.getNetworkLayerOf(SigMeshLocalManager.this).processMessage(controlMessage);
                SigMeshLocalManager.sendControlMessageFor(SigMeshLocalManager.this, processMessage);

            }

            @Override
            public byte[] transformData(byte[] data) {
                return listener.transformData(data);
            }
        
        });
    }


    /**
     *  速度优先 不判断组地址是否存在
     */
    public void initSigMeshFastLocalManager(ProvisionedMeshNode node, String appKey, String netKey, byte[] defaultPayload, ControlMessageListener listener) {
        // Same setup as initSigMeshLocalManager, but without the group-address check, and replies
        // take the segmented send path.
        this.node = node;
        this.appKey = appKey;
        this.netKey = netKey;
        final byte[] ivIndex = ByteBuffer.allocate(4).putInt(0).array();
        final byte[] appKeyBytes = ByteUtils7.stringToBytes(appKey);
        this.defaultPayload = defaultPayload.clone();
        MeshLogger.logDebug(TAG, "initSigMeshFastLocalManager");
        NetworkKey networkKey= new NetworkKey(0, ByteUtils7.stringToBytes(this.netKey));
        networkLayer.init(networkKey, node, ivIndex, appKeyBytes);
        networkLayer.setCallback(new ControlMessageListener() {
            @Override
            public void onMessage(ControlMessage controlMessage) {
                MeshLogger.logDebug(TAG, "sendSegmentAcknowledgementMessage ");
                //只按源地址过滤
                if (!ByteUtils7.toAddressBytes(controlMessage.getSrc(), false)
                        .equals(ByteUtils7.toAddressBytes(SigMeshLocalManager.getInstance().getDefaultPayload(), false))) {
                    MeshLogger.logError(TAG, "not target src skip");
                    return;
                }
                ControlMessage processMessage = SigMeshLocalManager.getNetworkLayerOf(SigMeshLocalManager.this).processMessage(controlMessage);
                SigMeshLocalManager.sendSegmentedControlMessageFor(SigMeshLocalManager.this, processMessage);
            }

            @Override
            public byte[] transformData(byte[] data) {
                return listener.transformData(data);
            }
        });
    }


    public MeshMessageContext getNetworkLayer() {
        return networkLayer;
    }

    /**
     * The init callback stays registered on the layer present at init time, so init must run again
     * after a replacement.
     */
    public void setNetworkLayer(MeshMessageContext networkLayer) {
        this.networkLayer = networkLayer;
    }
}
