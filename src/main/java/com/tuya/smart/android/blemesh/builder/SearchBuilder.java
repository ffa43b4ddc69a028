package com.tuya.smart.android.blemesh.builder;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearchListener;

import java.util.UUID;

/**
 * What a classic mesh search looks for (the mesh name the devices advertise, or else their
 * service UUIDs), for how long (milliseconds) and whom it tells.
 */
public class SearchBuilder {

    /**
     * A search looks by meshName when it is set, else by serviceUUIDs.
     */
    private String meshName;
    private UUID[] serviceUUIDs;
    /**
     * In milliseconds, unlike the activator builder's seconds; 0 until set.
     */
    private int timeOut;
    private ITuyaBlueMeshSearchListener listener;

    public String getMeshName() {
        return meshName;
    }

    public SearchBuilder setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public UUID[] getServiceUUIDs() {
        return serviceUUIDs;
    }

    public SearchBuilder setServiceUUIDs(UUID[] serviceUUIDs) {
        this.serviceUUIDs = serviceUUIDs;
        return this;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public SearchBuilder setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        return this;
    }

    /**
     * The accessor name differs from the field name: getTuyaBlueMeshSearchListener.
     */
    public ITuyaBlueMeshSearchListener getTuyaBlueMeshSearchListener() {
        return listener;
    }

    public SearchBuilder setTuyaBlueMeshSearchListener(ITuyaBlueMeshSearchListener listener) {
        this.listener = listener;
        return this;
    }
}
