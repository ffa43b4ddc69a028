/*
 * Holds one controller's progress as a single AtomicInteger that starts idle, with a setter and a
 * test for each of six values. Any setter may jump to any value, because no order of transitions
 * is enforced. Each read or write is atomic on its own, but a test followed by a set is not.
 */
package com.tuya.sdk.bluetooth;

import java.util.concurrent.atomic.AtomicInteger;

public class ControllerState {
    /**
     * These constants are instance fields, not static. Because only one value is held at a time,
     * at most one of the is- tests returns true.
     */
    public final int STATE_IDLE = 0;
    public final int STATE_CONNECTING = 1;
    public final int STATE_CONNECTED = 2;
    public final int STATE_PAIRING = 3;
    public final int STATE_ACTIVATING = 4;
    public final int STATE_FINISHED = 5;
    public final AtomicInteger state;

    public ControllerState() {
        state = new AtomicInteger(STATE_IDLE);
    }

    public void setIdle() {
        this.state.set(STATE_IDLE);
    }

    public void setConnecting() {
        this.state.set(STATE_CONNECTING);
    }

    public void setConnected() {
        this.state.set(STATE_CONNECTED);
    }

    public void setPairing() {
        this.state.set(STATE_PAIRING);
    }

    public void setActivating() {
        this.state.set(STATE_ACTIVATING);
    }

    public void setFinished() {
        this.state.set(STATE_FINISHED);
    }


    public boolean isIdle() {
        return this.state.get() == STATE_IDLE;
    }

    public boolean isConnecting() {
        return this.state.get() == STATE_CONNECTING;
    }

    public boolean isConnected() {
        return this.state.get() == STATE_CONNECTED;
    }

    public boolean isPairing() {
        return this.state.get() == STATE_PAIRING;
    }

    public boolean isActivating() {
        return this.state.get() == STATE_ACTIVATING;
    }

    public boolean isFinished() {
        return this.state.get() == STATE_FINISHED;
    }

}
