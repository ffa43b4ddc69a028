package com.tuya.smart.interior.event;

/**
 * Event-bus subscriber of {@link MeshRelationUpdateEventModel}.
 */
public interface MeshRelationUpdateEvent {
    /**
     * Called with each posted change of sub-devices' relation to a mesh.
     */
    void onEventMainThread(MeshRelationUpdateEventModel model);
}
