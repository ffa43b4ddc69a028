/*
 * Runs a BLE pairing login. login builds a 17-byte pair request from a fresh random nonce and from
 * AES output computed over the XOR of the client and device randoms, writes it to the pair
 * characteristic, and reads that same characteristic once the write succeeds. readResponse checks
 * the reply and derives the session key through MeshUtils.authenticateAndDecrypt. Each outcome
 * reaches LoginCallback either through fail or through onSuccess. When a MSG_LOGIN_TIMEOUT message
 * arrives, timeoutHandler calls reLogin while retries remain, using the MAC address stored by the
 * last login call.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.crypto.Manufacture;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.blelib.connect.response.BleReadResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 蓝牙设备登录：写入配对请求后读取设备响应，并由此计算会话密钥。
 * 收到超时消息时按剩余次数重试登录。
 */
public class BleLogin extends MeshCallbacks {

    public static final String LOG_TAG = "LoginAction";

    /**
     * Message id that timeoutHandler acts on. readResponse and fail remove any pending copies, so
     * a late timeout cannot start a retry after a result has been reported.
     */
    public static final int MSG_LOGIN_TIMEOUT = 0x22;
    /**
     * Reused across attempts: generateNonce refills it in place on every login, and readResponse
     * passes it to authentication. A retry therefore replaces the nonce that the device's reply is
     * checked against.
     */
    public final byte[] nonce = new byte[8];
    /**
     * Copied in the constructor. login reads indexes 0 to 15 of both random arrays, so each must
     * hold at least 16 bytes.
     */
    public final byte[] clientRandom;
    public final byte[] deviceRandom;
    public Random random = new SecureRandom();
    public LoginCallback callback;
    public String macAddress;
    /**
     * Retries left. Starting from 3, three timeouts each trigger a reLogin, bringing the count to
     * 2, 1 and then 0. A fourth timeout finds 0 and reports "login time out".
     */
    public int retryCount = 3;
    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so BleLogin
     * must be constructed on a thread that has one.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_LOGIN_TIMEOUT) {
                MeshLogger.logError(LOG_TAG, "Retry login " + retryCount);
                if (retryCount > 0) {
                    retryCount--;
                    reLogin();
                } else {
                    fail("13003", "login time out");
                }
            }
        }
    };
    public BleReadResponse readResponse = new BleReadResponse() {
        @Override
        public void onResponse(int code, byte[] data) {
            MeshLogger.logDebug(LOG_TAG, "login onResponse:" + code);
            // Any reply cancels the pending timeout first, whatever its content, so no retry runs
            // after a response has been seen.
            timeoutHandler.removeMessages(MSG_LOGIN_TIMEOUT);
            // Accepts only status 0 and at least 17 bytes, which is one opcode byte plus 16 data
            // bytes. The first byte must also differ from the pair-failure opcode. Any other reply
            // ends as "encryption is not correct".
            if (code == 0 && data != null && data.length >= 17
                    && data[0] != Opcode.BLE_GATT_OP_PAIR_ENC_FAIL.getValue()) {
                byte[] sessionRandom = new byte[16];
                byte[] deviceNonce = new byte[8];
                // Both copies start at offset 1, so deviceNonce holds the same first eight bytes
                // as sessionRandom.
                System.arraycopy(data, 1, sessionRandom, 0, 16);
                System.arraycopy(data, 1, deviceNonce, 0, 8);
                // A null result counts as a failed authentication and is reported as "sessionKey
                // invalid".
                byte[] sessionKey = MeshUtils.authenticateAndDecrypt(clientRandom, deviceRandom, nonce, deviceNonce, sessionRandom);
                if (sessionKey == null) {
                    fail("13003", "sessionKey invalid");
                } else {
                    if (callback != null)
                        callback.onSuccess(sessionKey);
                }
            } else {
                fail("13003", "encryption is not correct");
            }
        }
    };


    public BleLogin(byte[] clientRandom, byte[] deviceRandom, LoginCallback callback) {
        this.clientRandom = clientRandom.clone();
        this.deviceRandom = deviceRandom.clone();
        this.callback = callback;
        this.retryCount = 3;
    }

    private byte[] generateNonce(byte[] into) {
        random.nextBytes(into);
        return into;
    }


    /**
     * Single failure path. It clears the timeout so that no retry follows a reported failure.
     */
    private void fail(String code, String message) {
        timeoutHandler.removeMessages(MSG_LOGIN_TIMEOUT);
        if (callback != null)
            callback.onFailure(code, message);
    }

    /**
     * Depends on macAddress having been set by an earlier login. If it is null or empty, the retry
     * fails at once.
     */
    public void reLogin() {
        if (!TextUtils.isEmpty(macAddress)) {
            login(macAddress);
        } else {
            fail("13003", "reLogin Fail");
        }
    }

    /**
     * 发起登录：向设备写入配对请求，写入成功后读取设备响应。
     */
    public void login(String macAddress) {
        MeshLogger.logDebug(LOG_TAG, "login " + macAddress);
        // Stored so that reLogin can repeat the attempt against the same device.
        this.macAddress = macAddress;
        final byte[] sessionRandom = new byte[16];
        // Example: a clientRandom[0] of 0x12 and a deviceRandom[0] of 0x34 give a sessionRandom[0]
        // of 0x26.
        for (int i = 0; i < 16; i++) {  //登录密钥，客随机与设备随机的异或
            sessionRandom[i] = (byte) (clientRandom[i] ^ deviceRandom[i]);
        }

        // Returns the field array itself, refilled with 8 fresh random bytes. The local name
        // shadows the field but points to the same array.
        final byte[] nonce = generateNonce(this.nonce);
        // Zero-pads the 8-byte nonce to 16 bytes, one AES block.
        byte[] nonce16 = new byte[16];
        System.arraycopy(nonce, 0, nonce16, 0, nonce.length);
        //加密函数
        byte[] sessionKey = new byte[0];
        try {
            sessionKey = AesCipher.aesEncrypt(nonce16, sessionRandom);
        } catch (InvalidKeyException |
                NoSuchAlgorithmException | NoSuchPaddingException |
                UnsupportedEncodingException | IllegalBlockSizeException |
                BadPaddingException | NoSuchProviderException e) {
            // On any cipher error, the message is reported and nothing is written to the device.
            fail("13003", e.getMessage());
            return;
        }

        Manufacture manufacture = Manufacture.getInstance();
        final UUID service = manufacture.getUUID(Manufacture.UUIDType.SERVICE);
        final UUID pair = manufacture.getUUID(Manufacture.UUIDType.PAIR);


        // Layout: byte 0 is the request opcode, bytes 1 to 8 are the nonce, and bytes 9 to 16 take
        // bytes 8 to 15 of the AES output. That output must therefore be at least 16 bytes long.
        final byte[] data = new byte[17];
        data[0] = Opcode.BLE_GATT_OP_PAIR_ENC_REQ.getValue();
        System.arraycopy(nonce, 0, data, 1, nonce.length);
        System.arraycopy(sessionKey, 8, data, 9, 8);
        // Reorders the bytes of the AES-derived tail, in the range bounded by 9 and 16 as
        // ByteUtils8 defines it.
        ByteUtils8.reverseInRange(data, 9, 16);


        final CommandBean writeCommand = CommandBean.newInstance();
        writeCommand.type = CommandBean.CommandType.WRITE;
        writeCommand.data = data;
        writeCommand.macAddress = macAddress;
        writeCommand.serviceUUID = service;
        writeCommand.characteristicUUID = pair;

        // Carries no data. It targets the same pair characteristic, so the device's answer to the
        // request is read back from there.
        final CommandBean readCommand = CommandBean.newInstance();
        readCommand.type = CommandBean.CommandType.READ;
        readCommand.serviceUUID = service;
        readCommand.macAddress = macAddress;
        readCommand.characteristicUUID = pair;

        write(writeCommand, new BleWriteResponse() {

            @Override
            public void onResponse(int code) {
                MeshLogger.logDebug(LOG_TAG, "code" + code);
                // The read is issued only after a successful write. A failed write reports
                // login_error and skips the read.
                if (code == 0) {
                    //发送读取数据
                    read(readCommand, readResponse);
                } else {
                    fail("login_error", "error:-1");
                }
            }
        });
    }


    /**
     * After this call, results are dropped silently, but timeout messages still drive retries.
     */
    public void clearCallback() {
        callback = null;
    }

    public interface LoginCallback {

        void onSuccess(byte[] sessionKey);

        void onFailure(String code, String msg);
    }
}
