package com.tuya.sdk.bluetooth;

import com.tuya.sdk.bluemesh.mesh.model.TuyaBlueMeshActivatorImpl;
import com.tuya.sdk.bluemesh.mesh.model.TuyaBlueMeshSearchImpl;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearch;
import com.tuya.smart.android.blemesh.builder.SearchBuilder;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshActivatorBuilder;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMeshActivator;

/**
 * Mesh configuration (search and activation) of the app.
 */
public class BlueMeshConfig implements ITuyaBlueMeshConfig {

    /** Activates the found classic mesh devices into the builder's mesh. */
    @Override
    public ITuyaBlueMeshActivator newActivator(TuyaBlueMeshActivatorBuilder builder) {
        // Each call builds a new activator that holds the given builder.
        return new TuyaBlueMeshActivatorImpl(builder);
    }

    /** Scans for classic mesh devices that are not in a mesh yet. */
    @Override
    public ITuyaBlueMeshSearch newTuyaBlueMeshSearch(SearchBuilder builder) {
        // Each call builds a new search that holds the given builder.
        return new TuyaBlueMeshSearchImpl(builder);
    }
}
