/*
 * Middle step of the chain: when the second write answers, it gets the owner and third command
 * through the first step and writes that command, handing itself to the last step.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;

class PassWriteResponse implements BleWriteResponse {
    final PairWriteResponse pairResponse;

    PassWriteResponse(PairWriteResponse response) {
        this.pairResponse = response;
    }

    @Override
    public void onResponse(int code) {
        PairWriteResponse pairResponse = this.pairResponse;
        pairResponse.owner.write(pairResponse.ltkBean, new LtkWriteResponse(this));
    }
}
