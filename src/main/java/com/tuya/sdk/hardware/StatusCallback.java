package com.tuya.sdk.hardware;

import java.util.Map;

/**
 * The step parameters of a pairing session, with the maps of its start and end.
 */
public class StatusCallback {
    private final Map params;
    private final Map startParams;
    private final Map endParams;

    /**
     * The maps are stored as given and are raw-typed, so key and value types are the callers'
     * choice.
     */
    public StatusCallback(Map params, Map startParams, Map endParams) {
        this.params = params;
        this.startParams = startParams;
        this.endParams = endParams;
    }

    public Map getParams() {
        return params;
    }
}
