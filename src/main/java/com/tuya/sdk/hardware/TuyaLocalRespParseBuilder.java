/*
 * Carries a source id, payload bytes, raw and parsed text and a ResponseCallback, all set through
 * chained setters. build turns them into a ResponseHandler by passing the builder itself to
 * DefaultResponseHandler.
 */
package com.tuya.sdk.hardware;

public class TuyaLocalRespParseBuilder {
    public static final String TAG = "TuyaLocalRespParseBuilder";

    public String sourceId;
    public byte[] payload;
    public String rawText;
    public String parsedText;
    public ResponseCallback handler;       // 业务回调

    // Getter
    public String getSourceId() { return sourceId; }
    public byte[] getPayload() { return payload; }
    public String getParsedText() { return parsedText; }
    public String getRawText() { return rawText; }

    // Setter + 链式
    public TuyaLocalRespParseBuilder setSourceId(String sourceId) { this.sourceId = sourceId; return this; }
    /**
     * Stores the caller's array reference as it is.
     */
    public TuyaLocalRespParseBuilder setPayload(byte[] payload) { this.payload = payload; return this; }
    public TuyaLocalRespParseBuilder setRawText(String rawText) { this.rawText = rawText; return this; }
    public TuyaLocalRespParseBuilder setParsedText(String parsedText) { this.parsedText = parsedText; return this; }
    /**
     * withHandler is the chained form; setHandler sets the same field but returns nothing, so it
     * cannot be chained.
     */
    public TuyaLocalRespParseBuilder withHandler(ResponseCallback handler) { this.handler = handler; return this; }
    public void setHandler(ResponseCallback handler) { this.handler = handler; }
    public ResponseCallback getHandler() { return handler; }

    /**
     * 创建处理逻辑
     */
    public ResponseHandler build() {
        return new DefaultResponseHandler(this);
    }

}
