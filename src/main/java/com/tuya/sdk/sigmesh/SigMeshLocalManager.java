package com.tuya.sdk.sigmesh;

import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.transport.TransportLayerCallback;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;

/**
 * The local SIG-mesh state of this phone: its provisioner (source) address, the sequence number,
 * the proxy MTU and the transport that encrypts messages for the connected mesh.
 */
public class SigMeshLocalManager {

    private static final SigMeshLocalManager INSTANCE = new SigMeshLocalManager();

    private final MeshTransport meshTransport = new MeshTransport();
    private byte[] provisionerAddress = {0x00, 0x01};
    private int seqNumber;
    /** The proxy payload per write: the ATT MTU less its 3-byte header. */
    private int mtuSize = 20;

    public static SigMeshLocalManager getInstance() {
        return INSTANCE;
    }

    /** Sets up the transport for a mesh: its keys, the node it goes through and this phone's address. */
    public void initSigMeshFastLocalManager(ProvisionedMeshNode node, String appKey, String netKey,
                                            byte[] provisionerAddress, TransportLayerCallback callback) {
        byte[] netKeyBytes = SigMeshUtil.toByteArray(netKey);
        if (node.getAppKey() == null) {
            node.setAppKey(SigMeshUtil.toByteArray(appKey));
        }
        node.setNetworkKey(netKeyBytes);
        this.provisionerAddress = provisionerAddress.clone();
        meshTransport.setData(new NetworkKey(0, netKeyBytes), node, new byte[4], callback);
    }

    public MeshTransport getMeshTransport() {
        return meshTransport;
    }

    public byte[] getProvisionerAddress() {
        return provisionerAddress.clone();
    }

    public synchronized int getSeqNumber() {
        return seqNumber;
    }

    public synchronized void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
    }

    /** The sequence number for the next network PDU (24 bits). */
    public synchronized int nextSeqNumber() {
        seqNumber = (seqNumber + 1) & 0xFFFFFF;
        return seqNumber;
    }

    public int getMtuSize() {
        return mtuSize;
    }

    public void setMtuSize(int attMtu) {
        this.mtuSize = attMtu - 3;
    }
}
