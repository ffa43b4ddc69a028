package com.tuya.smart.sdk.api;

/**
 * The user's geofences in the cloud: fetched, and their transitions reported.
 */
public interface ITuyaGeoFence {

    /**
     * Fetches all of the user's fences in one call. report sends one fence's transition by its id.
     */
    void batchRegisterGeoFenceFromRemote(OnTuyaGeoFencesListener listener);

    void report(String fenceId, String action);
}
