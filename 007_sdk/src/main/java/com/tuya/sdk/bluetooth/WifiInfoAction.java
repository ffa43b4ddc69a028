/*
 * Sends an SSID, a password and a token to one mesh device as a series of small checksummed
 * packets. The constructor packs the three strings into one length-prefixed payload. start() then
 * posts a message, and the handler takes the next slice from nextChunk() and sends it through
 * sendPacket(). Each successful send schedules the next slice 500 ms later, so chunks go out one
 * at a time, with chunkIndex as the shared cursor. The run ends with onSuccess when no chunk
 * remains or with onFailure on a send error, and cancel() stops any further chunks.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.tuya.crypto.Opcode;

/**
 * WIFI信息下发
 */
public class WifiInfoAction extends MeshCommand {

    public static final String TAG = "WifiInfoAction";

    public final String deviceName;
    public final int meshAddress;

    public final int vendorId;
    public final MeshCommand.Callback callback;

    /**
     * Data bytes per chunk; the marker, length and checksum bytes bring each chunk to 10 bytes.
     */
    public static final int CHUNK_SIZE = 7;
    public static final int MSG_SEND = 1;
    public final byte[] meshKey;
    public final boolean encrypted;


    public byte[] payload;
    /**
     * Count of chunks already taken by nextChunk(); start() does not reset it, so starting again
     * after cancel continues with the next unsent chunk.
     */
    public int chunkIndex;
    public boolean cancelled;

    /**
     * Bound to the looper of the thread that creates the action; returning true while cancelled
     * consumes the message without sending, which is how cancel() halts the chain.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (cancelled) {
                return true;
            }

            switch (msg.what) {
                case MSG_SEND:
                    sendPayload(nextChunk());
                    break;
            }
            return false;
        }
    });


    public WifiInfoAction(WifiInfoActionBuilder builder) {
        deviceName = builder.getDeviceName();
        meshKey = builder.getMeshKey();
        callback = builder.getListener();
        encrypted = builder.isEncrypted();
        meshAddress = builder.getMeshAddress();
        vendorId = builder.getVendorId();
        buildPayload(builder);
        TymeshLogger.debug(TAG, "meshAddress: " + meshAddress);
    }

    private void buildPayload(WifiInfoActionBuilder builder) {
        TymeshLogger.debug(TAG, "builder: token set " + (builder.getToken() != null));
        String ssid = builder.getSsid();
        String pass = builder.getPassword();
        String token = builder.getToken();

        // ssid and token must be non-null here, while the builder turns a null password into an
        // empty string; lengths count bytes in the default charset, not characters.
        int tokenLength = token.getBytes().length;
        int ssidLength = ssid.getBytes().length;
        int pwdLength = pass.getBytes().length;

        // Example: a 3-byte SSID, an empty password and a 4-byte token give 1+1+3+1+0+1+4 = 11
        // bytes; each stored length, the total included, keeps only its low 8 bits.
        payload = new byte[1/*packet length*/ + 1/*ssid length*/ +
                ssidLength + 1/*password length*/ + pwdLength +
                1/*token length*/ + tokenLength/*token*/];

        int index = 0;

        // 0. packet length
        payload[index] = (byte) (payload.length & 0xff);
        ++index;

        // 1. ssid
        payload[index] = (byte) (ssidLength & 0xff);
        ++index;
        TymeshLogger.error(TAG, "ssid:" + HexUtils2.toHexString(ssid.getBytes()));
        System.arraycopy(ssid.getBytes(), 0, payload, index, ssidLength);
        index += ssidLength;

        // 2. password
        payload[index] = (byte) (pwdLength & 0xff);
        ++index;
        if (pwdLength > 0) {
            System.arraycopy(pass.getBytes(), 0, payload, index, pwdLength);
            index += pwdLength;
        }

        // 3. token
        payload[index] = (byte) (tokenLength & 0xff);
        ++index;
        System.arraycopy(token.getBytes(), 0, payload, index, tokenLength);

        // 4. debug
        TymeshLogger.debug(TAG, "payload length: " + payload.length);
    }

    /**
     * A null chunk means nextChunk() has run out, so the whole payload was sent; on failure
     * nothing is scheduled, so no later chunk goes out.
     */
    private void sendPayload(byte[] chunk) {
        if (chunk == null) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        sendPacket(new MeshCommand.Callback() {
            @Override
            public void onSuccess() {
                handler.sendEmptyMessageDelayed(MSG_SEND, 500);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMsg);
                }
            }
        }, chunk);
    }

    private void sendPacket(MeshCommand.Callback callback, byte[] payload) {

        TymeshLogger.debug(TAG, "mVendorId: " + vendorId);
        TymeshLogger.debug(TAG, "mMeshIndex: " + chunkIndex + " length " + payload.length);
        new PacketBuilder()
                .setAddress(meshAddress)
                .setOpcode(Opcode.BLE_GATT_OP_CTRL_F0.getValue())
                .setSsid(deviceName)
                .setPayload(payload)
                .setKey(meshKey)
                .setEncrypted(encrypted)
                .setVendorId(vendorId)
                .setCallback(callback)
                .build()
                .send();
    }

    // Chunk layout: index (0xFF for the last one), fragment length, up to 7 data bytes, checksum
    public byte[] nextChunk() {
        // Example with a 10-byte payload: the first call sees 10 remaining and sends 7 bytes with
        // marker 0, the second sees 3 and sends 10 % 7 = 3 bytes with marker 0xFF, and the third
        // finds 10 <= 14 and returns null.
        if (payload.length <= chunkIndex * CHUNK_SIZE) {
            return null;
        }

        // Always 10 bytes; a short last chunk leaves zeros after its checksum.
        byte[] chunk = new byte[1 + 1 + CHUNK_SIZE + 1];
        int index = 0;

        int remaining = payload.length - chunkIndex * CHUNK_SIZE;
        int fragment;
        if (remaining / CHUNK_SIZE > 0) {
            fragment = CHUNK_SIZE;
            if (remaining == CHUNK_SIZE) {
                chunk[index] = (byte) 0xFF;
            } else {
                chunk[index] = (byte) (chunkIndex & 0xff);
            }
            ++index;
        } else {
            fragment = payload.length % CHUNK_SIZE;
            chunk[index] = (byte) 0xFF;
            ++index;
        }

        chunk[index] = (byte) (fragment & 0xff);
        ++index;

        System.arraycopy(payload, chunkIndex++ * CHUNK_SIZE, chunk, index, fragment);
        index += fragment;

        chunk[index] = checksum(chunk, index);

        return chunk;
    }

    /**
     * Adds the signed bytes before the checksum slot; keeping the low 8 bits gives the same result
     * as an unsigned byte sum mod 256.
     */
    private byte checksum(byte[] data, int length) {
        int checksum = 0;

        for (int i = 0; i < length; ++i) {
            checksum += data[i];
        }

        return (byte) (checksum & 0xff);
    }

    @Override
    public void start() {
        // Clears an earlier cancel so the handler acts on messages again.
        cancelled = false;
        handler.sendEmptyMessage(MSG_SEND);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
