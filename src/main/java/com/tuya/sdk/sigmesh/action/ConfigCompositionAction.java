/*
 * Describes a config request for a node's composition data, always asking for page 0xFF;
 * ConfigMessageAction.executeSend builds and sends it, and 0x02 is the reply opcode expected.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

/**
 * 获取节点支持的功能
 *
 */
public class ConfigCompositionAction extends ConfigMessageAction {

    private final static int OP_CODE = 0x8008;
    //CompositionData 页码(0~255)，当前是只用255
    private final static int COMPOSITION_DATA_PAGE = 0xFF;

    public ConfigCompositionAction(String mac,
                                   MeshTransport meshTransport,
                                   BlueMeshAction.IAction action) {
        super(mac, action, meshTransport);
    }

    @Override
    public byte[] assembleMessageParameters() {
        // The only parameter is the page number; 0xFF casts to byte -1, which still sends the bits
        // 0xFF.
        return new byte[]{(byte) COMPOSITION_DATA_PAGE};
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public int getBackOpCode() {
        return 0x02;
    }


}
