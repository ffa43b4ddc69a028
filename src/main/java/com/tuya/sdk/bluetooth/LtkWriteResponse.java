/*
 * Last step of the three-write chain: once the third write answers, whatever its code, the owning
 * action starts its confirmation read.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;

class LtkWriteResponse implements BleWriteResponse {
    final PassWriteResponse passResponse;

    LtkWriteResponse(PassWriteResponse response) {
        this.passResponse = response;
    }

    @Override
    public void onResponse(int code) {
        passResponse.pairResponse.owner.startReset();
    }
}
