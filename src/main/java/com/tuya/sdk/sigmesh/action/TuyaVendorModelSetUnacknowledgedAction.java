/*
 * Reuses the parent's data-point encoding but sends with opcode 0xca; the expected reply opcode
 * remains the parent's 0xcd.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.bean.DpCommandBean;

import java.util.List;

public class TuyaVendorModelSetUnacknowledgedAction extends TuyaVendorModelSetAction {

    protected static int OP_CODE = 0xca;

    public TuyaVendorModelSetUnacknowledgedAction(List<DpCommandBean> commandBeans) {
        super(commandBeans, OP_CODE);
    }

    @Override
    protected int getOPCode() {
        return OP_CODE;
    }
}
