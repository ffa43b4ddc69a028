package com.tuya.sdk.hardware;

/**
 * A device's answer to a local request: who sent it, its bytes, and its raw and parsed text.
 */
public class LocalResponse {
    public final String sourceId;
    public final byte[] payload;
    public final String rawText;
    public final String parsedText;

    /**
     * All four values are read from the builder once, at construction.
     */
    public LocalResponse(TuyaLocalRespParseBuilder builder) {
        this.sourceId = builder.getSourceId();
        this.payload = builder.getPayload();
        this.rawText = builder.getRawText();
        this.parsedText = builder.getParsedText();
    }
}
