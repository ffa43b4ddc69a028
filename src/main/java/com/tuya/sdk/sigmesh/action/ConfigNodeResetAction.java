/*
 * Describes a config reset request that removes a node from the mesh, sent through
 * ConfigMessageAction.executeSend and answered with opcode 0x804A.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

/**
 *
 *  删除节点
 */
public class ConfigNodeResetAction extends ConfigMessageAction {

    private final static int OP_CODE = 0x8049;

    private final static int BACK_OP_CODE = 0x804A;

    public ConfigNodeResetAction(String mac,
                                 BlueMeshAction.IAction action,MeshTransport meshTransport) {
        super(mac, action, meshTransport);
    }
    /**
     * Leaves MAC, transport and callback unset; the six-argument executeSend supplies them.
     */
    public ConfigNodeResetAction() {
        super();
    }

    @Override
    public byte[] assembleMessageParameters() {
        // The request has no parameters; this null goes to createMeshMessage as is.
        return null;
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
