/*
 * Atomic counter that hands out sequence numbers 1, 2, 3 and so on. After reset, the next call
 * returns 1 again.
 */
package com.tuya.sdk.bluetooth;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceCounter {
    public AtomicInteger counter = new AtomicInteger(0);

    public SequenceCounter(){

    }

    public int nextSequence() {
        return counter.incrementAndGet();
    }

    public void reset() {
        counter.set(0);
    }
}
