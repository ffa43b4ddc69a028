package com.tuya.sdk.bluemesh.interior.event;

/**
 * Event-bus subscriber of {@link MeshBatchReportEventModel}.
 */
public interface MeshBatchReportEvent {
    void onEventMainThread(MeshBatchReportEventModel model);
}
