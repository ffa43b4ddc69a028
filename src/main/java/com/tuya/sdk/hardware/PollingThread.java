/*
 * Thread that calls poll repeatedly, sleeping getIntervalMillis between calls, and ends when poll
 * returns false or cancel sets the stopped flag.
 */
package com.tuya.sdk.hardware;

public abstract class PollingThread extends Thread {

    /** 停止标记位，使用 volatile 保证多线程可见性 */
    public volatile boolean stopped = false;

    @Override
    public void run() {
        while (!stopped) {
            if (!poll()) {
                break;
            }
            try {
                // cancel only sets the flag, so the current poll and this sleep finish first; an
                // interrupted sleep just lets the loop go on.
                Thread.sleep(getIntervalMillis());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** 提供停止方法 */
    public void cancel() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public abstract boolean poll();

    public abstract long getIntervalMillis();
}
