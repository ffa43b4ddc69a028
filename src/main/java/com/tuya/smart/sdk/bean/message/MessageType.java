package com.tuya.smart.sdk.bean.message;

/**
 * Kinds of messages in the message center, by the number the cloud uses.
 */
public enum MessageType {
    MSG_REPORT(1),
    MSG_FAMILY(2),
    MSG_NOTIFY(3);

    /**
     * The cloud's number is one above ordinal(): MSG_REPORT is 1, ordinal 0.
     */
    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
