package com.tuya.sdk.hardware;

import com.tuya.sdk.hardwareprotocol.bean.HRequest;
import com.tuya.smart.android.hardware.bean.HgwBean;

/**
 * Builds the request of a command: signed for a device that the LAN service knows as encrypted,
 * plain otherwise.
 */
public class DefaultRequestSender implements RequestSender {
    public final LocalCommandBuilder builder;

    public DefaultRequestSender(LocalCommandBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void execute(RequestCallback<HRequest> callback) {
        // Looked up on every call, so the choice follows the latest announcement. An unknown
        // device gets the plain request.
        HgwBean hgwBean = HardwareManager.getInstance().getDevId(builder.getDevId());
        RequestSender request = hgwBean != null && hgwBean.isEncrypt()
                ? new SignedRequest(builder) : new LocalQueryRequest(builder);
        request.execute(callback);
    }
}
