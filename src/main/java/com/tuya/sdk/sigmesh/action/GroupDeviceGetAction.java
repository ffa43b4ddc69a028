package com.tuya.sdk.sigmesh.action;

/**
 * Asks the members of a group (sent to its address) to answer with a Group Device Get Status
 * (vendor opcode 0xCD). The request is a vendor get (0xCC) whose command type the code does not
 * give: it is the setting tuya.mesh.vendor.group_query_type (a system property, hex; unset, 0).
 */
public class GroupDeviceGetAction extends VendorModelMessageAcked {

    private static final int OP_CODE = 0xCC;
    private static final int BACK_OP_CODE = 0xCD;

    public GroupDeviceGetAction() {
        super(0x07D00004, 0x07D0, OP_CODE, BACK_OP_CODE, new byte[]{(byte) commandType()});
    }

    /** The command type of the query, which the members' answers carry too. */
    public static int commandType() {
        // The value is hex without a prefix, so "1A" gives 26. Text that is not hex throws
        // NumberFormatException. The constructor's byte cast keeps only the low 8 bits.
        return Integer.parseInt(System.getProperty("tuya.mesh.vendor.group_query_type", "0"), 16);
    }
}
