/*
 * Builds the parameters of the proxy configuration message, opcode 0x01, that adds addresses to
 * the proxy filter. ProxyConfigMessageAction.executeSend calls assembleMessageParameters and
 * getOpCode.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.AddressArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加过滤地址
 */
public class ProxyConfigAddAddressToFilterAction extends ProxyConfigMessageAction {
    private static final int OP_CODE = 0x01;
    private final List<AddressArray> addresses = new ArrayList<>();

    public ProxyConfigAddAddressToFilterAction(List<AddressArray> addresses) throws IllegalArgumentException {
        // Copies the elements into this action's own list, so later changes to the caller's list
        // do not affect it.
        this.addresses.addAll(addresses);
    }

    /**
     * The function assembles the message parameters to create an AddAddressToFilter message.
     *
     * @return returns parameters.
     */
    @Override
    public byte[] assembleMessageParameters() {
        // An empty list is rejected only here, when the message is assembled, not in the
        // constructor.
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("Address list cannot be empty!");
        }
        // two bytes per address
        int length = addresses.size() * 2;
        byte[] mParameters = new byte[length];
        int count = 0;
        // Each address's two bytes are written in swapped order, so an address of {0x12, 0x34}
        // becomes 0x34, 0x12.
        for (int i = 0; i < addresses.size(); i++) {
            mParameters[count] = addresses.get(i).getAddress()[1];
            count++;
            mParameters[count] = addresses.get(i).getAddress()[0];
            count++;

        }
        return mParameters;
    }

    @Override
    public int getOpCode() {
        return OP_CODE;
    }
}
