/*
 * Groups shared string action names and integer on/off state values.
 */
package com.tuya.sdk.bluetooth;

public interface Constants {

    interface Action {

        String REPORT = "report";
        String QUERY = "query";
    }

    interface State {

        int STATE_ON = 1;
        int STATE_OFF = 0;
    }
}
