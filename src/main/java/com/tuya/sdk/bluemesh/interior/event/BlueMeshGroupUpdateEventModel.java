/*
 * Immutable event carrying which mesh a group change concerned, whether it worked, and a message
 * and an error code, both as strings.
 */
package com.tuya.sdk.bluemesh.interior.event;

/**
 * The outcome of a change to a mesh's groups.
 */
public class BlueMeshGroupUpdateEventModel {

    private final String meshId;
    private final boolean result;
    private final String message;
    private final String errorCode;

    public BlueMeshGroupUpdateEventModel(String meshId, boolean result, String message, String errorCode) {
        this.meshId = meshId;
        this.result = result;
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMeshId() {
        return meshId;
    }

    public boolean getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
