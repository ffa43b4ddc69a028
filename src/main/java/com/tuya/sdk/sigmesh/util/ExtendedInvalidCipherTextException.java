package com.tuya.sdk.sigmesh.util;

/**
 * A mesh PDU that fails its MIC (or cannot be decrypted), with the tag of the layer that found it.
 */
public class ExtendedInvalidCipherTextException extends Exception {

    private final String tag;

    public ExtendedInvalidCipherTextException(String message, Throwable cause, String tag) {
        super(message, cause);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
