package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.android.blemesh.builder.SearchBuilder;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshActivatorBuilder;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMeshActivator;

/**
 * Search and activation of classic mesh devices.
 */
public interface ITuyaBlueMeshConfig {
    ITuyaBlueMeshActivator newActivator(TuyaBlueMeshActivatorBuilder builder);

    ITuyaBlueMeshSearch newTuyaBlueMeshSearch(SearchBuilder builder);
}
