package com.tuya.sdk.tuyamesh.blemesh.action;

import com.tuya.sdk.tuyamesh.blemesh.builder.CommandBuilder;
import com.tuya.sdk.tuyamesh.blemesh.builder.ResetCommandBuilder;

/**
 * Gives the connected node (mesh address 0) its new mesh address, as an encrypted command whose
 * parameters are the address, low byte first. The code gives no opcode for it: it is the setting
 * tuya.mesh.opcode.ADDRESS_SET (a system property, hex; unset, 0), as the pairing opcodes are.
 */
public class ResetMeshAddressAction {

    public interface IResetMeshAction extends BlueMeshAction.IAction {
    }

    private final ResetCommandBuilder mBuilder;
    private CommandAction mCommand;

    public ResetMeshAddressAction(ResetCommandBuilder builder) {
        this.mBuilder = builder;
    }

    public void resetMeshAddress() {
        int address = mBuilder.getMeshAddress();
        mCommand = new CommandBuilder()
                .setMacAddress(mBuilder.getMacAddress())
                .setSessionKey(mBuilder.getSessionKey())
                .setVendorId(mBuilder.getVendorId())
                .setMeshAddress(0)
                .setOpcode((byte) Integer.parseInt(System.getProperty("tuya.mesh.opcode.ADDRESS_SET", "0"), 16))
                .setParams(new byte[]{(byte) (address & 0xFF), (byte) (address >> 8 & 0xFF)})
                .setCommandAction(mBuilder.getResetCommandAction())
                .build();
        mCommand.sendCommand();
    }

    public void cancel() {
        if (mCommand != null) {
            mCommand.cancel();
        }
    }
}
