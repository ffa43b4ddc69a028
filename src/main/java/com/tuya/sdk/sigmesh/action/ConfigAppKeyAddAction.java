/*
 * Builds the parameters of a config message that adds an application key to a node under a network
 * key: both key indexes packed into three bytes, then the key itself.
 * ConfigMessageAction.executeSend sends it, and 0x8003 is the reply opcode expected.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.transport.ApplicationKey;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 绑定appKey
 *
 */
public class ConfigAppKeyAddAction extends ConfigMessageAction {

    private final static int OP_CODE = 0x0;

    // 网络 key
    private NetworkKey mNetKey;
    private ApplicationKey mAppKey;

    public ConfigAppKeyAddAction(String mac, NetworkKey networkKey, ApplicationKey appkey, MeshTransport meshTransport, BlueMeshAction.IAction action) {
        super(mac, action, meshTransport);
        this.mNetKey = networkKey;
        this.mAppKey = appkey;
    }

    @Override
    public byte[] assembleMessageParameters() {

        final byte[] netKeyIndex = SigMeshUtil.addKeyIndexPadding(mNetKey.getKeyIndex());
        final byte[] appKeyIndex = SigMeshUtil.addKeyIndexPadding(mAppKey.getKeyIndex());
        // 1+2+16=19 bytes
        final ByteBuffer paramsBuffer = ByteBuffer.allocate(19).order(ByteOrder.BIG_ENDIAN);

        paramsBuffer.put(netKeyIndex[1]);
        // Casting to byte keeps only the low nibble of the shifted app index byte, so this byte
        // holds that nibble on top and the net index's low nibble below.
        paramsBuffer.put((byte) ((appKeyIndex[1] << 4) | (netKeyIndex[0] & 0x0F)));
        paramsBuffer.put((byte) ((appKeyIndex[0] << 4) | (appKeyIndex[1] >> 4)));
        // The key must fit the 16 bytes left; a longer one throws BufferOverflowException, and a
        // shorter one leaves zeros at the end.
        paramsBuffer.put(mAppKey.getKey());

        return paramsBuffer.array();
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public int getBackOpCode() {
        return 0x8003;
    }
}
