/*
 * Holds a control PDU and the lower transport PDUs made from it, with the control flag set to 1 by
 * the constructor.
 */
package com.tuya.sdk.sigmesh.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A transport control message (segment acknowledgements) or a proxy configuration message.
 */
public class ControlMessage extends Message {

    private byte[] transportControlPdu;
    /**
     * Created once and returned live by its getter, so callers fill it in place.
     */
    private final List<byte[]> lowerTransportControlPdu = new ArrayList<>();

    public ControlMessage() {
        this.ctl = 1;
    }

    public byte[] getTransportControlPdu() {
        return transportControlPdu;
    }

    public void setTransportControlPdu(byte[] transportControlPdu) {
        this.transportControlPdu = transportControlPdu;
    }

    public List<byte[]> getLowerTransportControlPdu() {
        return lowerTransportControlPdu;
    }
}
