/*
 * Builds the configuration message that installs an application key on a remote node and binds it
 * to a network key. The two key indexes and the key bytes are packed into the parameters that
 * ConfigMessage.buildFrom passes to the message context when the message is built and sent.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.transport.ApplicationKey;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Adds an application key at a remote node.
 */
public class ConfigAppKeyAdd extends ConfigMessage {

    public NetworkKey networkKey;

    public ApplicationKey applicationKey;

    public ConfigAppKeyAdd(String dstAddress, NetworkKey networkKey, ApplicationKey applicationKey, MeshMessageContext 
                           pduBuilder, MeshCallbacks.SendCallback callback) {
        super(dstAddress, callback, pduBuilder);

        this.networkKey = networkKey;
        this.applicationKey = applicationKey;
    }

    @Override
    public byte[] getParameters() {
        final byte[] netAndAppKeyIndex = new byte[3];
        byte[] netKeyIndex = SigMeshUtil.addKeyIndexPadding(this.networkKey.getKeyIndex());
        byte[] appKeyIndex = SigMeshUtil.addKeyIndexPadding(this.applicationKey.getKeyIndex());
        // Capacity is fixed at 19 and array() returns the whole backing array, so a key shorter
        // than 16 bytes leaves trailing zero bytes, and a longer one makes put throw
        // BufferOverflowException.
        final ByteBuffer paramsBuf = ByteBuffer.allocate(19).order(ByteOrder.BIG_ENDIAN);
        // Both 12-bit key indexes are packed together into three bytes.
        paramsBuf.put(netKeyIndex[1]);
        // Example: netKeyIndex {0x01,0x23} and appKeyIndex {0x04,0x56} give the bytes 0x23, then
        // 0x01 | 0x60 = 0x61, then 0x05 | 0x40 = 0x45.
        netAndAppKeyIndex[0] = (byte) (netKeyIndex[0] & 0x0F);
        netAndAppKeyIndex[0] |= (byte) (appKeyIndex[1] << 4);
        netAndAppKeyIndex[1] = (byte) (appKeyIndex[1] >> 4);
        netAndAppKeyIndex[1] |= (byte) (appKeyIndex[0] << 4);
        paramsBuf.put(netAndAppKeyIndex[0]);
        paramsBuf.put(netAndAppKeyIndex[1]);
        paramsBuf.put(applicationKey.getKey());
        return paramsBuf.array();
    }

    @Override
    public int getOpcode() {
        return 0x000000;
    }

    @Override
    public int getResponseOpcode() {
        return 0x8003;
    }

    public static final int PADDING = (byte) 0x00;
}
