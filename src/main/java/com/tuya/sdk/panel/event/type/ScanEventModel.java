package com.tuya.sdk.panel.event.type;

/**
 * The text of a code scan and where it came from.
 */
public class ScanEventModel {
    private final String result;
    private final String source;

    /**
     * Both values are kept as given. Neither is checked for null or emptiness.
     */
    public ScanEventModel(String result, String source) {
        this.result = result;
        this.source = source;
    }

    public String getResult() {
        return result;
    }

    public String getSource() {
        return source;
    }
}
