package com.tuya.sdk.blelib;

import android.content.Context;

/**
 * Lazily created singleton holding one Context. Double-checked locking on the volatile field
 * yields a single instance across threads. The context stays null until setContext runs, so
 * getContext returns null before then.
 */
public class ContextAgent {

    public Context context;

    public static volatile ContextAgent instant;

    public static ContextAgent getInstance() {
        if (instant == null) {
            synchronized (ContextAgent.class) {
                if (instant == null) {
                    instant = new ContextAgent();
                }
            }
        }
        return instant;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
