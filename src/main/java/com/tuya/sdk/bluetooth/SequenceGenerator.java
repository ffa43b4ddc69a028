/*
 * Supplies sequence numbers from one shared instance, kept within 24 bits.
 */
package com.tuya.sdk.bluetooth;

public class SequenceGenerator {
    public static final SequenceGenerator sharedInstance = new SequenceGenerator();
    public int sequence = Integer.MAX_VALUE;

    public static SequenceGenerator getInstance() {
        return sharedInstance;
    }

    /**
     * Generates a sequence number.
     *
     * @return the next sequence number.
     */
    public int nextSequence() {
        // The starting value is above the limit, so the first call resets and returns 2; after
        // 0x1000000 is returned, the next call returns 2 too.
        if (sequence > 0xFFFFFF) {
            sequence = 1;
        }
        return ++sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
