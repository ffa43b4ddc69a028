/*
 * Proxy action that passes its string, callback and message context to the parent constructor. It
 * builds its CommandBean from the given proxy payload through the inherited buildCommandBean.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class ProxyCommand extends ProxyCommandAction {
    public ProxyCommand(String sig, MeshCallbacks.SendCallback callback, MeshMessageContext messageContext) {
        super(sig, callback, messageContext);
    }

    @Override
    public CommandBean createCommand(String address, byte[] proxyPayload, CommandBean.CommandType type) {
        return  buildCommandBean(address,proxyPayload,type);
    }
}
