package com.tuya.sdk.sigmesh.util;

/**
 * The Algorithm value of a Provisioning Start PDU (Mesh Profile 5.4.1.3) from the algorithms a
 * device supports: 0, FIPS P-256 Elliptic Curve, the one algorithm the specification defines.
 */
public class ParseProvisioningAlgorithm {

    public static final int FIPS_P_256_ELLIPTIC_CURVE = 0x0001;

    public static byte getAlgorithmValue(int supportedAlgorithms) {
        return 0x00;
    }
}
