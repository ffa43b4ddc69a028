package com.tuya.sdk.hardware;

import java.util.Map;

/**
 * Traces the steps of one pairing session under its trace id.
 */
public interface ConfigCallback {
    /**
     * The params map is raw; its keys and values are up to the caller.
     */
    void trace(Object source, Map params);

    String getTraceId();
}
