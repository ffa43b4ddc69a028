package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MeshRawReportEventModel}.
 */
public interface MeshRawReportEvent {
    /**
     * Receives one raw report; the byte array is shared with the model.
     */
    void onEvent(MeshRawReportEventModel model);
}
