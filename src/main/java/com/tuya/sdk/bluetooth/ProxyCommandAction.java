/*
 * Sends a prepared Message's network PDUs to one device through the proxy characteristic, and can
 * resend chosen segments. sendMessage registers this object as the manager's current sender, then
 * writes every PDU without response, each split to the MTU. resendSegments has pduBuilder rebuild
 * each requested segment and sends the results one after another. message must be set, directly or
 * through ProxyMessageAction.setup, before either send method is called.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProxyCommandAction extends MeshPduSender {

    public static final String TAG = "ProxyCommandAction";

    public MeshMessageContext pduBuilder;
    public Message message;
    public String macAddress;
    public SendCallback callback;

    public ProxyCommandAction(String macAddress, SendCallback callback, MeshMessageContext pduBuilder) {
        this.macAddress = macAddress;
        this.callback = callback;
        this.pduBuilder = pduBuilder;
    }

    /**
     * Leaves every field null; subclasses reach it implicitly and fill the fields in setup.
     */
    public ProxyCommandAction() {

    }

    public void sendMessage() {
        if (message != null) {
            SigMeshLocalManager.getInstance().setCurrentSender(ProxyCommandAction.this);
            // The PDUs are queued back to back, without waiting for earlier writes to finish.
            for (int i = 0; i < message.getNetworkPdu().size(); i++) {
                CommandBean commandBean = createCommand(macAddress, message.getNetworkPdu().get(i), CommandBean.CommandType.WRITE_NO_RESPONSE);
                MeshLogger.logDebug("miio", "send:  " + ByteUtils7.toHexString(message.getNetworkPdu().get(i),false));
                // only the last PDU reports back to the caller
                SendCallback sendCallback = null;
                // With three PDUs, indices 0 and 1 get a null callback, so their results, failures
                // included, are dropped.
                if (i == message.getNetworkPdu().size() - 1) {
                    sendCallback = callback;
                }
                sendWithMtu(commandBean,
                        SigMeshLocalManager.getInstance().getMtu(),
                        sendCallback);
            }
        }
    }

    /**
     * sendMessage goes through this overridable hook, while resendSegments always calls
     * createProxyCommand directly.
     */
    public CommandBean createCommand(String macAddress, byte[] message, CommandBean.CommandType type) {
        return createProxyCommand(macAddress, message, type);
    }

    public void resendSegments(List<Integer> segmentIndices) {
        MeshLogger.logDebug(TAG, "executeResend size " + segmentIndices.size());
        // Nothing is sent when either list is empty. Each index must be a valid position in the
        // network PDU list, or get throws.
        if (message.getNetworkPdu().size() > 0 && !segmentIndices.isEmpty()) {
            // The LinkedHashMap keeps the requested order and drops repeated indices, so [2, 0, 2]
            // resends segment 2 and then segment 0.
            Map<Integer, byte[]> segmentsToResend = new LinkedHashMap<>();
            for (int i = 0; i < segmentIndices.size(); i++) {
                segmentsToResend.put(segmentIndices.get(i), message.getNetworkPdu().get(segmentIndices.get(i)));
            }

            List<CommandBean> resendPdus = new ArrayList<>();
            for (Map.Entry<Integer, byte[]> byteArrayEntry : segmentsToResend.entrySet()) {
                Map.Entry<Integer, byte[]> segment = byteArrayEntry;
                if (segment != null) {
                    // These bytes are only logged; the bytes sent come from the rebuilt message.
                    byte[] segmentPdu = segment.getValue();
                    Integer segmentIndex = segment.getKey();
                    MeshLogger.logDebug(TAG, "Resending segment " + segment.getKey() + " : " + ByteUtils7.toHexString(segmentPdu,false));

                    Message sm = pduBuilder.rebuildSegment(message, segmentIndex);
                    resendPdus.add(createProxyCommand(macAddress, sm.getNetworkPdu().get(segmentIndex), CommandBean.CommandType.WRITE_NO_RESPONSE));
                }
            }
            // Starts the chain at the first rebuilt PDU. Each later PDU is sent from the callback
            // of the one before it.
            sendSequentially(resendPdus, 0);
        }
    }

    private void sendSequentially(List<CommandBean> pdus, int startPduNumber) {
        if (startPduNumber >= pdus.size()) {
            MeshLogger.logDebug(TAG, "send finish");
            return;
        }
        sendWithMtu(pdus.get(startPduNumber),
                SigMeshLocalManager.getInstance().getMtu(),
                new SendCallback() {
                    @Override
                    public void onSuccess() {
                        sendSequentially(pdus, startPduNumber + 1);
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        // A failure also moves on to the next PDU, so one failed resend does not
                        // stop the rest. No resend result reaches the caller's callback.
                        sendSequentially(pdus, startPduNumber + 1);
                    }
                });
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
