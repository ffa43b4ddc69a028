/*
 * Holder for a message with a long timestamp; the fields are public and not final, so they can be
 * reassigned directly.
 */
package com.tuya.sdk.bluetooth;

public class TimedMessage {
    public long timestamp;
    public String message;

    public TimedMessage(long time, String message) {
        this.timestamp = time;
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMessage() {
        return message;
    }
}
