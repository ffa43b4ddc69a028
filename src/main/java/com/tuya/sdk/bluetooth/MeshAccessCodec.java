/*
 * Builds and parses mesh access PDUs for access messages. Both builders place opcode bytes before
 * the message parameters and store the result back on the message; one uses a plain opcode, the
 * other a vendor opcode with a company identifier. parseAccessPdu reverses this by reading the
 * opcode length from the top bits of the first octet and splitting off the remaining bytes as
 * parameters. Subclasses implement execute; the context, mesh node, handler, message type and
 * callback fields sit alongside as public state.
 */
package com.tuya.sdk.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MeshAccessCodec {
    public static final String TAG = "o0";

    public void setCallback(ControlMessageListener callback) {
        this.callback = callback;
    }
    
    public Context context;
    public ControlMessageListener callback;
    public ProvisionedMeshNode meshNode;
    public Handler handler;
    public int messageType;
    public abstract void execute();

    /**
     * Builds the access PDU of the message without a company identifier.
     *
     * @param message access message
     */
    public void encode(Message message) {
        // Casts without checking, so any Message that is not an AccessMessage throws
        // ClassCastException.
        buildAccessPdu((AccessMessage) message);
    }

    /**
     * Builds the access PDU of the message with its company identifier.
     *
     * @param message access message
     */
    public void encodeWithCompanyIdentifier(Message message) {
        buildAccessPduWithCompany((AccessMessage) message);
    }

    /**
     * This method creates an access PDU that shall be part of an Access Message
     * sent without company identifier.
     *
     * @param message access message
     */
    public final void buildAccessPdu(final AccessMessage message) {
        // MeshParseUtils supplies the opcode bytes that lead the PDU.
        final byte[] rawOpCode = MeshParseUtils.toOpCodeBytes(message.getOpCode());
        byte[] accessPdu;
        ByteBuffer byteBuffer;
        byte[] parameters = message.getParameters();

        if (parameters != null) {
            // Sized exactly to the opcode plus the parameters, so the backing array holds the
            // whole PDU with no spare bytes.
            byteBuffer = ByteBuffer.allocate(rawOpCode.length + parameters.length);
            byteBuffer.put(rawOpCode).put(parameters);
        } else {
            // With null parameters the PDU is just the opcode.
            byteBuffer = ByteBuffer.allocate(rawOpCode.length);
            byteBuffer.put(rawOpCode);
        }
        // array() returns the buffer's own backing array, so the logged bytes and the bytes set on
        // the message are the same.
        accessPdu = byteBuffer.array();
        MeshLogger.logVerbose(TAG, "Created Access PDU " + MeshParseUtils.bytesToHex(accessPdu, false));
        message.setAccessPdu(byteBuffer.array());
    }

    public final void buildAccessPduWithCompany(final AccessMessage message) {
        final int opCode = message.getOpCode();
        final int companyIdentifier = message.getCompanyIdentifier();
        ByteBuffer byteBuffer;
        final byte[] parameters = message.getParameters();
        byte[] accessPdu;
        // Opcode and company identifier are combined into one prefix ahead of the parameters.
        final byte[] opCodesCompanyIdentifier = MeshParseUtils.toVendorOpCodeBytes(opCode, companyIdentifier);

        MeshLogger.logDebug(TAG, "opCodesCompanyIdentifier:" + MeshParseUtils.bytesToHex(opCodesCompanyIdentifier, false));
        if (parameters != null) {
            byteBuffer = ByteBuffer.allocate(opCodesCompanyIdentifier.length + parameters.length);
            byteBuffer.put(opCodesCompanyIdentifier);
            byteBuffer.put(parameters);
        } else {
            // With null parameters the PDU holds only the vendor opcode prefix.
            byteBuffer = ByteBuffer.allocate(opCodesCompanyIdentifier.length);
            byteBuffer.put(opCodesCompanyIdentifier);
        }

        accessPdu = byteBuffer.array();
        MeshLogger.logVerbose(TAG, "Created Access PDU " + MeshParseUtils.bytesToHex(accessPdu, false));
        message.setAccessPdu(byteBuffer.array());
    }

    /**
     * Parses the access PDU
     *
     * @param message the message
     */
    public final void parseAccessPdu(final AccessMessage message) {
        // Expects a PDU at least as long as its opcode, since the first octet is read
        // unconditionally and the parameter length must not go negative.
        final byte[] accessPdu = message.getAccessPdu();
        // The two top bits of the first octet give the opcode length
        int opCodeLength;
        // Top bits 00 or 01 give a one-octet opcode, 10 gives two, and 11 gives three; for
        // example, a first octet of 0x82 means two octets.
        if ((accessPdu[0] & 0xFF & 0xC0) >> 6 == 0) {
            opCodeLength = 1;
        } else {
            opCodeLength = (accessPdu[0] & 0xFF & 0xC0) >> 6;
        }
        MeshLogger.logVerbose(TAG, "Opcode length: " + opCodeLength + " Octets");
        final int opCode = MeshParseUtils.parseOpCode(accessPdu, opCodeLength);
        message.setOpCode(opCode);

        // The parameters are whatever follows the opcode; for example, a five-byte PDU starting
        // with 0x82 leaves three parameter bytes, and a PDU of only an opcode leaves an empty
        // array.
        final ByteBuffer paramsBuffer = ByteBuffer.allocate(accessPdu.length - opCodeLength).order(ByteOrder.BIG_ENDIAN);
        paramsBuffer.put(accessPdu, opCodeLength, accessPdu.length - opCodeLength);
        message.setParameters(paramsBuffer.array());
        MeshLogger.logVerbose(TAG, "Received Access PDU " + MeshParseUtils.bytesToHex(accessPdu, false));
    }

}
