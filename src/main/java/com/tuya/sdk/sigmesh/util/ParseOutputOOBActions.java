package com.tuya.sdk.sigmesh.util;

/**
 * Output OOB actions (Mesh Profile 5.4.1.2): bit 0 blink, 1 beep, 2 vibrate, 3 output numeric,
 * 4 output alphanumeric.
 */
public class ParseOutputOOBActions {

    /** The first action the device supports, as its bit; 0 when it supports none. */
    public static short selectOutputActionsFromBitMask(int outputActions) {
        for (int bit = 0; bit <= 4; bit++) {
            if ((outputActions & (1 << bit)) != 0) {
                return (short) (1 << bit);
            }
        }
        return 0;
    }

    /** The Authentication Action value of a Provisioning Start PDU for an action bit. */
    public static int getOuputOOBActionValue(short outputAction) {
        return Integer.numberOfTrailingZeros(outputAction & 0xFFFF);
    }
}
