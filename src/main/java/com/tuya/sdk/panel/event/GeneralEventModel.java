/*
 * Wraps an Android Bundle, set at construction and never replaced, for IGeneralEvent listeners.
 */
package com.tuya.sdk.panel.event;

import android.os.Bundle;

public class GeneralEventModel {
    private Bundle bundle;

    public GeneralEventModel(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
