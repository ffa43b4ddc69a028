package com.tuya.smart.android.blemesh.bean;

/**
 * Where a mesh client is: idle, searching for a node of its mesh, connecting to it, connected, or
 * failed.
 */
public enum MeshClientStatusEnum {
    /**
     * Ordered as a connection attempt runs, ending in success or failure.
     */
    IDLE, SEARCHING, CONNECTING, CONNECT_SUCCESS, CONNECT_FAILURE
}
