package com.tuya.smart.android.blemesh.api;

/**
 * A scan for classic mesh devices that are not in a mesh yet.
 */
public interface ITuyaBlueMeshSearch {

    /**
     * Returns nothing; found devices are reported only through a listener.
     */
    void startSearch();

    void stopSearch();
}
