package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

import java.util.List;

/**
 * A mesh message bound for the connected proxy node: its PDUs are written to the proxy data-in
 * characteristic, cut to the MTU; the action hears the result of the last write.
 */
public class ProxyCommandAction extends SigMeshAction {

    protected String mMac;
    protected BlueMeshAction.IAction mAction;
    protected MeshTransport mMeshTransport;
    protected Message mMessage;

    public ProxyCommandAction(String mac, BlueMeshAction.IAction action, MeshTransport meshTransport) {
        this.mMac = mac;
        this.mAction = action;
        this.mMeshTransport = meshTransport;
    }

    public ProxyCommandAction() {
    }

    public void setMessage(Message message) {
        this.mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void send() {
        if (mMessage == null) {
            if (mAction != null) {
                mAction.onFailure("11005", "no message to send");
            }
            return;
        }
        List<byte[]> pdus = mMessage.getNetworkPdu();
        int mtu = SigMeshLocalManager.getInstance().getMtuSize();
        for (int i = 0; i < pdus.size(); i++) {
            CommandBean command = getCommandBean(mMac, pdus.get(i), CommandBean.CommandType.WRITE_NO_RESPONSE);
            sendPdu(command, mtu, i == pdus.size() - 1 ? mAction : null);
        }
    }

    /** The write of one PDU: to the proxy data-in characteristic (the fast actions use their own). */
    protected CommandBean getCommandBean(String mac, byte[] pdu, CommandBean.CommandType type) {
        return getProxyCommand(mac, pdu, type);
    }
}
