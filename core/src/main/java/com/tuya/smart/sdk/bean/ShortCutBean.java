/*
 * Holds a product's shortcut dp lists and switch dp as plain public fields; each list may be null
 * when the cloud leaves it unset.
 */
package com.tuya.smart.sdk.bean;

import java.util.List;

/**
 * The shortcut dps of a product: shown, quick-operation, fault and switch dps.
 */
public class ShortCutBean {
    public List<Integer> displayDps;
    public List<Integer> displayMsgs;
    public List<Integer> quickOpDps;
    public List<Integer> faultDps;
    /**
     * A single dp rather than a list; it reads zero when unset.
     */
    public int switchDp;

    public List<Integer> getDisplayDps() {
        return displayDps;
    }

    public List<Integer> getDisplayMsgs() {
        return displayMsgs;
    }

    public List<Integer> getQuickOpDps() {
        return quickOpDps;
    }

    public List<Integer> getFaultDps() {
        return faultDps;
    }

    public int getSwitchDp() {
        return switchDp;
    }
}
