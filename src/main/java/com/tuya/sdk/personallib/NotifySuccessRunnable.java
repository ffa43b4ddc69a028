/*
 * Posted to the main looper by FeedbackSyncRunnable; it hands the freshly read cached list to the
 * listener's callback, or does nothing when no callback was given.
 */
package com.tuya.sdk.personallib;

import java.util.ArrayList;

public class NotifySuccessRunnable implements Runnable {


    public final ArrayList list;
    public final FeedbackSyncRunnable sync;

    public NotifySuccessRunnable(FeedbackSyncRunnable sync, ArrayList list) {
        this.sync = sync;
        this.list = list;
    }

    @Override
    public void run() {
        if (sync.listener.callback != null) {
            sync.listener.callback.onSuccess(list);
        }
    }
}
