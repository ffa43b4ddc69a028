/*
 * Receives a SigMeshCallBackEventModel carrying one mesh message.
 */
package com.tuya.sdk.sigmesh.event;

public interface SigMeshCallBackEvent {
    void onEventMainThread(SigMeshCallBackEventModel eventModel);
}
