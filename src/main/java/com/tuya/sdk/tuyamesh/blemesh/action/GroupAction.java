/*
 * Turns a group membership change for one mesh node into a CommandAction, built from a
 * GroupBuilder's address, vendor id, MAC, session key, group id and response mode. addGroup and
 * deleteGroup encrypt and send the command; the two get methods return the same payload
 * unencrypted. Adding and deleting share one opcode and differ only in the first parameter byte.
 */
package com.tuya.sdk.tuyamesh.blemesh.action;

import com.tuya.crypto.Opcode;
import com.tuya.sdk.tuyamesh.blemesh.builder.CommandBuilder;
import com.tuya.sdk.tuyamesh.blemesh.builder.GroupBuilder;

/**
 * 组操作Action类
 */
public class GroupAction extends BlueMeshAction {

    private String macAddress;

    private byte[] sessionKey;

    private int meshAddress;

    private int vendorId;

    private int groupId;

    private final boolean noResponse;

    public GroupAction(GroupBuilder builder) {
        this.meshAddress = builder.getMeshAddress();
        this.vendorId = builder.getVendorId();
        this.macAddress = builder.getMacAddress();
        this.sessionKey = builder.getSessionKey();
        this.groupId = builder.getGroupId();
        this.noResponse = builder.isNoResponse();
    }

    /**
     * 添加组
     */
    public void addGroup(IAction action) {
        // Params are flag 0x01 for add, then the group id as two bytes, low first, with higher
        // bits dropped: group 0x8001 gives 01 01 80.
        CommandAction commandAction = new CommandBuilder()
                .setParams(new byte[]{0x01, (byte) (groupId & 0xFF), (byte) (groupId >> 8 & 0xFF)})
                .setMeshAddress(this.meshAddress)
                .setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setMacAddress(macAddress)
                .setSessionKey(sessionKey)
                .setNoResponse(noResponse)
                .setVendorId(vendorId)
                .setCommandAction(action)
                .build();

        commandAction.sendCommand();
    }

    /**
     * 删除组
     *
     * @param action 操作Interface
     */
    public void deleteGroup(IAction action) {
        // Same command as addGroup except for the leading 0x00 flag.
        CommandAction commandAction = new CommandBuilder()
                .setParams(new byte[]{0x00, (byte) (groupId & 0xFF), (byte) (groupId >> 8 & 0xFF)})
                .setMeshAddress(this.meshAddress)
                .setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setMacAddress(macAddress)
                .setSessionKey(sessionKey)
                .setNoResponse(noResponse)
                .setVendorId(vendorId)
                .setCommandAction(action)
                .build();

        commandAction.sendCommand();
    }

    /**
     * 添加组指令（加密之前的数据）
     *
     * @return 添加组指令
     */
    public byte[] getAddGroupCommand() {
        // No MAC or session key is set because only getRawCommand is called, which never encrypts
        // or writes; the 15-byte result starts at the mesh address.
        CommandAction commandAction = new CommandBuilder()
                .setParams(new byte[]{0x01, (byte) (groupId & 0xFF), (byte) (groupId >> 8 & 0xFF)})
                .setMeshAddress(this.meshAddress)
                .setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setVendorId(vendorId)
                .build();
        // Building the CommandAction still takes a number from CommandSeqCache, though the
        // returned bytes omit it.
        return commandAction.getRawCommand();
    }

    /**
     * 删除组指令（加密之前的数据）
     *
     * @return 删除组指令
     */
    public byte[] getDeleteGroupCommand() {
        CommandAction commandAction = new CommandBuilder()
                .setParams(new byte[]{0x00, (byte) (groupId & 0xFF), (byte) (groupId >> 8 & 0xFF)})
                .setMeshAddress(this.meshAddress)
                .setOpcode(Opcode.BLE_GATT_OP_CTRL_D7.getValue())
                .setVendorId(vendorId)
                .build();
        return commandAction.getRawCommand();
    }
}
