/*
 * Holds shared numeric limits, three ordered status codes and an MQTT topic prefix.
 */
package com.tuya.sdk.bluetooth;

public class BlueMeshConstants {
    public static final int RETRY_COUNT = 5;
    public static final int MESH_KEY_LENGTH = 24;
    public static final int MESH_DATA_LENGTH = 28;
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_ONLINE = 2;
    /**
     * The store appends a mesh id here to form its subscription topic.
     */
    public static final String MQTT_IN_TOPIC_PREFIX = "smart/mb/in/";
}
