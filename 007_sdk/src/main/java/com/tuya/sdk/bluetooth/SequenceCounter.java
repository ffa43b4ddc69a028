/*
 * Atomic counter whose nextSequence returns 1, 2, 3 and so on, restarting from 1 after
 * resetSequence sets it to 0.
 */
package com.tuya.sdk.bluetooth;

import java.util.concurrent.atomic.AtomicInteger;

public class SequenceCounter {
    public AtomicInteger counter = new AtomicInteger(0);
    public int nextSequence(){
        return counter.incrementAndGet();
    }
    public void resetSequence(){
        counter.set(0);
    }
}
