/*
 * Holds six integer state codes, numbered 1 through 6 as their names read, and one fixed digest
 * string, all as compile-time constants.
 */
package com.tuya.sdk.bluetooth;

public class BleStateConstants {

    public class StateCodes {
        public static final int codeOne = 1;
        public static final int codeTwo = 2;
        public static final int codeThree = 3;
        public static final int codeFour = 4;
        public static final int codeFive = 5;
        public static final int codeSix = 6;
    }

    public class DigestKeys {
        public static final String digest = "c0430632c2629824f8f6f5ed7db11287";
    }
}
