/*
 * First step of the write chain: after the first write answers, it writes the second command and
 * passes itself on, so the later steps can reach the owner and the third command.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

class PairWriteResponse implements BleWriteResponse {
    final ResetMeshAction owner;
    final CommandBean passBean;
    final CommandBean ltkBean;

    PairWriteResponse(ResetMeshAction owner, CommandBean passBean, CommandBean ltkBean) {
        this.owner = owner;
        this.passBean = passBean;
        this.ltkBean = ltkBean;
    }

    @Override
    public void onResponse(int code) {
        // The result code is not checked, so the chain moves on whatever the first write reported.
        owner.write(passBean, new PassWriteResponse(this));
    }
}
