/*
 * Turns a list of two-byte addresses into the payload that ProxyMessageAction.setup builds and
 * sends as PDU type 1.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.AddressArray;

import java.util.ArrayList;
import java.util.List;

public class AddressListAction extends ProxyMessageAction {

    public static final int TYPE_ADDRESS_LIST = 1;

    public final List<AddressArray> addresses;

    public AddressListAction(List<AddressArray> addresses) throws IllegalArgumentException {
        // Copies the given elements into a list of its own, so later changes to the caller's list
        // do not reach the payload.
        this.addresses = new ArrayList<>();
        this.addresses.addAll(addresses);
    }

    @Override
    public byte[] getNonce() {
        if (!addresses.isEmpty()) {
            // Only bytes 0 and 1 of each address are read, so three addresses give a 6-byte
            // payload.
            byte[] nonce = new byte[addresses.size() * 2];
            int i = 0;
            for (AddressArray address : addresses) {
                // each address is written with its two bytes swapped
                nonce[i] = address.getAddress()[1];
                nonce[i + 1] = address.getAddress()[0];
                i += 2;
            }
            return nonce;
        } else {
            // An empty list is rejected here, when setup asks for the payload, and not in the
            // constructor.
            throw new IllegalArgumentException("Address list cannot be empty!");
        }
    }

    @Override
    public int getPduType() {
        return TYPE_ADDRESS_LIST;
    }
}
