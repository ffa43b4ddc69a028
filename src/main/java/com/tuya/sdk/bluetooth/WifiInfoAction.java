/*
 * Sends Wi-Fi credentials (SSID, password and a token) to a mesh device as a sequence of small
 * chunks. The constructor serialises the three strings into one length-prefixed packet. start()
 * posts a message to the Handler, whose callback cuts the next chunk with nextChunk() and sends it
 * through a BleDataBuilder. Each successful send schedules the next chunk 500 ms later, and once
 * nextChunk() returns null the outer callback's onSuccess fires; any send failure goes to the
 * outer callback and ends the chain. cancel() sets the sending flag, which makes the Handler drop
 * further chunk messages.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.tuya.crypto.Opcode;

public class WifiInfoAction extends MeshCallbacks {

    public static final String TAG = "WifiInfoAction";
    /**
     * Data bytes per chunk; an index byte, a length byte and a checksum byte are added, so every
     * chunk array is 10 bytes long.
     */
    public static final int CHUNK_SIZE = 7;
    public static final int MSG_NEXT_CHUNK = 1;
    public final String deviceId;
    public final byte[] key;
    public final boolean ackEnabled;
    public final int meshAddress;
    public final int vendorId;
    public final SendCallback callback;
    /**
     * Handler(Callback) binds to the looper of the thread that creates this action, so
     * construction needs a thread with a Looper.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning true while cancelled consumes the message without sending anything, which
            // stops the chain.
            if (sending) {
                return true;
            }
            if (msg.what == MSG_NEXT_CHUNK) {
                sendPayload(nextChunk());
            }
            return false;
        }
    });

    /**
     * Set by cancel() and cleared by start(); while true, the Handler ignores chunk messages.
     */
    public boolean sending;
    public byte[] packet;
    /**
     * Number of chunks already produced; nextChunk() increments it after each copy.
     */
    public int chunkIndex;

    public WifiInfoAction(WifiInfoActionBuilder builder) {
        this.deviceId = builder.getDeviceId();
        this.key = builder.getMeshKey();
        this.callback = builder.getCallback();
        this.ackEnabled = builder.isNeedAck();
        this.meshAddress = builder.getVendorId();
        this.vendorId = builder.getMeshIndex();
        buildPayload(builder);
        MeshLogger.logDebug(TAG, "meshAddress: " + meshAddress);
    }

    // Layout: [total length][ssid length][ssid][password length][password][token length][token]
    private void buildPayload(WifiInfoActionBuilder builder) {
        String rawSSID = builder.getSsid();
        String rawPassword = builder.getPassword();
        String rawToken = builder.getToken();
        // Sizes are byte counts in the platform default charset (UTF-8 on Android), not character
        // counts; a null token or SSID throws here.
        int tokenSize = rawToken.getBytes().length;
        int ssidSize = rawSSID.getBytes().length;
        int passwordSize = rawPassword.getBytes().length;
        // Two header bytes (total length and SSID length) plus one length byte each for password
        // and token; e.g. SSID "ab", password "cd" and token "xyz" give 2 + 2 + 3 + 4 = 11 bytes.
        packet = new byte[passwordSize + ssidSize + tokenSize + 2 + 2];
        int offset = 0;
        // The total counts the header bytes too; any length above 255 keeps only its low byte.
        packet[offset++] = (byte) (packet.length & 0xff);
        packet[offset++] = (byte) (ssidSize & 0xff);
        MeshLogger.logError(TAG, "ssid:" + HexFormatter.bytesToString(rawSSID.getBytes()));
        System.arraycopy(rawSSID.getBytes(), 0, packet, offset, ssidSize);
        offset += ssidSize;
        packet[offset++] = (byte) (passwordSize & 0xff);
        // An empty password writes only its zero length byte.
        if (passwordSize > 0) {
            System.arraycopy(rawPassword.getBytes(), 0, packet, offset, passwordSize);
            offset += passwordSize;
        }
        packet[offset++] = (byte) (tokenSize & 0xff);
        System.arraycopy(rawToken.getBytes(), 0, packet, offset, tokenSize);
    }

    /**
     * A null chunk means the packet is used up, so success is reported and nothing more is sent.
     */
    private void sendPayload(byte[] nextChunk) {
        if (nextChunk == null) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        sendMeshPacket(new SendCallback() {
            @Override
            public void onSuccess() {
                // The next chunk is requested only after the current one succeeds, which spaces
                // chunks 500 ms apart.
                handler.sendEmptyMessageDelayed(MSG_NEXT_CHUNK, 500);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }
        }, nextChunk);
    }

    /**
     * Builds and sends one BLE data frame for a chunk with opcode BLE_GATT_OP_CTRL_F0;
     * sendCallback gets the result of this single send.
     */
    private void sendMeshPacket(SendCallback sendCallback, byte[] packet) {
        MeshLogger.logDebug(TAG, "mVendorId: " + vendorId);
        MeshLogger.logDebug(TAG, "mMeshIndex: " + chunkIndex);
        BleDataBuilder builder = new BleDataBuilder()
                .setIndex(meshAddress).setCode(Opcode.BLE_GATT_OP_CTRL_F0.getValue())
                .setLabel(deviceId).setKey(packet).setPayload(key)
                .setEnabled(ackEnabled).setLength(vendorId)
                .setTarget(sendCallback);
        builder.build().send();
    }

    /**
     * Clears the cancel flag and posts the first chunk message with no delay.
     */
    public void start() {
        sending = false;
        handler.sendEmptyMessage(MSG_NEXT_CHUNK);
    }

    // Chunk layout: [chunk index, 0xff for the last one][data length][data][checksum]
    public byte[] nextChunk() {
        // Returns null once chunkIndex * 7 reaches the packet length; for an 11-byte packet, chunk
        // 2 starts at 14, so it is null.
        if (packet.length <= chunkIndex * CHUNK_SIZE) {
            return null;
        }
        int length = CHUNK_SIZE;
        // A short last chunk leaves zero bytes after its checksum, because the array is always 10
        // bytes.
        byte[] chunk = new byte[length + 2 + 1];
        int offset = 0;
        int remain = packet.length - chunkIndex * CHUNK_SIZE;
        // For an 11-byte packet, chunk 0 has 11 bytes remaining, so it gets index 0 and 7 data
        // bytes; chunk 1 has 4 remaining and takes the else branch. With exactly 7 remaining, the
        // chunk is full but still marked 0xff as the last one.
        if (remain / CHUNK_SIZE > 0) {
            if (remain == CHUNK_SIZE) {
                chunk[offset++] = (byte) 0xff;
            } else {
                chunk[offset++] = (byte) (chunkIndex & 0xff);
            }
        } else {
            // Reached only when 1 to 6 bytes remain, so the remainder of the packet length equals
            // what is left.
            length = packet.length % CHUNK_SIZE;
            chunk[offset++] = (byte) 0xff;
        }
        chunk[offset++] = (byte) (length & 0xff);
        // The post-increment copies from the current chunk's offset and then moves on to the next
        // chunk.
        System.arraycopy(packet, chunkIndex++ * CHUNK_SIZE, chunk, offset, length);
        // The checksum covers the index, length and data bytes.
        chunk[offset + length] = checksum(chunk, offset + length);
        return chunk;
    }

    /**
     * Sums signed bytes and keeps the low 8 bits, which equals the unsigned sum modulo 256; e.g.
     * 0xff, 0x02, 0x01 gives -1 + 2 + 1 = 2, the same as 258 mod 256.
     */
    private byte checksum(byte[] packet, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += packet[i];
        }
        return (byte) (sum & 0xff);
    }

    /**
     * Takes effect at the next Handler message; a send already in flight still finishes, and a
     * failure from it still reaches the callback.
     */
    public void cancel() {
        sending = true;
    }

}
