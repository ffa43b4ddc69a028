/*
 * Keeps one device's provisioning state. With TRY_SUM at 1, needTryStep1 and needTryStep3 return
 * true only until the matching counter has been increased once.
 */
package com.tuya.sdk.sigmesh.fast;

import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class ProvisionItem {
    public static final int TRY_SUM = 1;
    public boolean isAcceptProvisionConfirm = false;
    public boolean isAcceptDeviceInfo = false;
    public SigMeshSearchDeviceBean searchDeviceBean;
    public int itemPosition = 0;
    public int defaultNodeId = 0;
    public int tryIndexStep3 = 0;
    public int tryIndexStep1 = 0;

    public boolean needTryStep3() {
        return tryIndexStep3 < TRY_SUM;
    }

    public void tryIndexStep3Increase() {
        tryIndexStep3++;
    }

    public boolean needTryStep1() {
        return tryIndexStep1 < TRY_SUM;
    }

    public void tryIndexStep1Increase() {
        tryIndexStep1++;
    }
}
