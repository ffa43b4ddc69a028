package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.ControlMessage;

/**
 * What a mesh message context tells its owner: a control message to send back (the acknowledgement
 * of a segmented message that came in), and the owner's mapping of a group address.
 */
public interface ControlMessageListener {

    void onMessage(ControlMessage controlMessage);

    /**
     * Returns the bytes to use in place of data, such as a mapped group address.
     */
    byte[] transformData(byte[] data);
}
