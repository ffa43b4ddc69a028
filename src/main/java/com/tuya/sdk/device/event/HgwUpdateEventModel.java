package com.tuya.sdk.device.event;

import com.tuya.smart.android.hardware.bean.HgwBean;

/**
 * A LAN gateway that appeared or went away.
 */
public class HgwUpdateEventModel {
    public final HgwBean gw;
    /**
     * False when the gateway went away.
     */
    public final boolean isOnline;

    public HgwUpdateEventModel(HgwBean gw, boolean isOnline) {
        this.gw = gw;
        this.isOnline = isOnline;
    }

    public HgwBean getGw() {
        return gw;
    }
}
