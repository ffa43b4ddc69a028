/*
 * Runs a pairing exchange with one device over the pair characteristic and then checks the
 * device's confirmation. sendEncryptedKeys AES-encrypts the local random, remote random and device
 * key under the secret key, reverses each result, adds an opcode byte to each, and writes the
 * three frames in order through the PairWriteResponse, PassWriteResponse and LtkWriteResponse
 * chain. The last write calls startReset, which reads the characteristic back under a two-second
 * timeout. The reply must begin with the pair-confirm opcode and carry 16 bytes equal to the
 * reversed encryption of local random XOR remote random XOR device key.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.tuya.crypto.Manufacture;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.blelib.connect.response.BleReadResponse;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ResetMeshAction extends MeshCallbacks {

    public static final String TAG = "ResetMeshAction";
    public final byte[] localRandom;
    public final byte[] remoteRandom;
    public final byte[] deviceKey;
    public byte[] secretKey;
    public SendCallback callback;
    public String macAddress;
    /**
     * Reads left to retry after a timeout; starting from 3, at most four reads run before failure
     * is reported.
     */
    public int retryCount = 3;

    public static final  int MSG_RESET_TIMEOUT = 113;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this action, so that
     * thread must have one.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_RESET_TIMEOUT){
                // Each timeout uses up one retry and issues a fresh read; once none remain, the
                // failure goes to the callback.
                if(retryCount > 0){
                    MeshLogger.logError(TAG, "Retry reset " + retryCount);
                    retryCount --;
                    startReset();
                } else {
                    failReset("13004","set mesh failure");
                }
            }
        }
    };
    public final BleReadResponse readResponse = new BleReadResponse() {
        @Override
        public void onResponse(int code, byte[] data) {
            MeshLogger.logDebug(TAG, "check onResponse:" + code);
            // The timeout is removed first so that a late timer cannot read again or report
            // failure after this reply.
            timeoutHandler.removeMessages(MSG_RESET_TIMEOUT);
            // A missing reply, or one whose first byte is not the pair-confirm opcode, fails at
            // once with no retry.
            if(data == null || data[0] != Opcode.BLE_GATT_OP_PAIR_CONFIRM.getValue()){
                failReset("13004","set mesh failure");
                return;
            }
            if(checkResponseData(data)){
                succeedReset();
            }else{
                failReset("13004","set mesh failure");
            }
        }
    };

    public ResetMeshAction(String address, byte[] localRandom, byte[] remoteRandom, byte[] deviceKey, byte[] secertKey, SendCallback callback) {
        this.callback = callback;
        this.macAddress = address;
        // The arrays are cloned, so later changes to the caller's arrays do not reach this action.
        this.localRandom = localRandom.clone();
        this.remoteRandom = remoteRandom.clone();
        this.secretKey = secertKey.clone();
        // With no device key the manufacturer default is used, and the clone below copies
        // whichever array was chosen.
        if (deviceKey == null) {
            deviceKey = Manufacture.getInstance().getDefaultDeviceKey();
        }
        this.deviceKey = deviceKey.clone();
        retryCount = 3;
    }

    void startReset(){
        MeshLogger.logDebug(TAG, "reset check");
        // The timeout is armed before the read; readResponse removes it, and otherwise the handler
        // retries after 2000 ms.
        timeoutHandler.sendEmptyMessageDelayed(MSG_RESET_TIMEOUT, 2_000);
        Manufacture manufacture = Manufacture.getInstance();
        UUID service = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
        UUID pair = manufacture.getUuid(Manufacture.UUIDType.PAIR);
        // A read carries no payload; the device's answer arrives in readResponse.
        CommandBean bean = new CommandBean(service, pair, CommandBean.CommandType.READ, null);
        bean.macAddress = this.macAddress;
        read(bean,readResponse);
    }

    /**
     * Removes the timeout so no more retries run, then reports the code only if a callback is
     * still attached.
     */
    private void failReset(String code, String msg){
        timeoutHandler.removeMessages(MSG_RESET_TIMEOUT);
        if(callback != null){
            callback.onFailure(code,msg);
        }
    }

    /**
     * Works out the expected confirmation and compares it with bytes 1 to 16 of the reply.
     */
    private boolean checkResponseData(byte[] data){
        try {
            byte[] bytes = new byte[16];
            for (int i = 0; i < bytes.length; i++) {
                // Only the first 16 bytes of each input are used; for example 0x01, 0x02 and 0x04
                // at one index combine to 0x07.
                bytes[i] = (byte) (localRandom[i] ^ remoteRandom[i] ^ deviceKey[i] );
            }
            // The AES output is reversed before the comparison, as the written frames are.
            bytes= ByteUtils8.reverse(AesCipher.aesEncrypt(secretKey, bytes));
            byte[] checkData = new byte[16];
            int sk1 = 16;
            MeshLogger.logDebug(TAG, "checkResponseData data:" + data.length + " sk1:" + sk1);
            // Skips the opcode at index 0 and takes the next 16 bytes.
            System.arraycopy(data, 1, checkData, 0, checkData.length);
            if(ByteUtils8.bytesEqual(bytes,checkData)){
                return true;
            }else{
                return false;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after a cryptographic exception, which counts as a failed check.
        return false;
    }

    /**
     * readResponse has already removed the timeout before this runs.
     */
    private void succeedReset(){
        if(callback != null){
            callback.onSuccess();
        }
    }

    /**
     * Sends only the first frame here; each write response then sends the next one, so the three
     * frames go out strictly in order.
     */
    public void sendEncryptedKeys() {
        try {
            byte[] localRandomBytes = AesCipher.aesEncrypt(secretKey, this.localRandom);
            byte[] remoteRandomBytes = AesCipher.aesEncrypt(secretKey, this.remoteRandom);
            byte[] deviceBytes = AesCipher.aesEncrypt(secretKey, this.deviceKey);

            // Each ciphertext is reversed in place before it is framed.
            ByteUtils8.reverseInRange(localRandomBytes, 0, localRandomBytes.length - 1);
            ByteUtils8.reverseInRange(remoteRandomBytes, 0, remoteRandomBytes.length - 1);
            ByteUtils8.reverseInRange(deviceBytes, 0, deviceBytes.length - 1);
            // Each frame is one opcode byte plus 16 ciphertext bytes, so an AES result longer than
            // 16 bytes would make the copy throw.
            byte[] networkNameData = new byte[1 + 16];
            networkNameData[0] = Opcode.BLE_GATT_OP_PAIR_NETWORK_NAME.getValue();
            System.arraycopy(localRandomBytes, 0, networkNameData, 1, localRandomBytes.length);

            byte[] passData = new byte[1 + 16];
            passData[0] = Opcode.BLE_GATT_OP_PAIR_PASS.getValue();
            System.arraycopy(remoteRandomBytes, 0, passData, 1, remoteRandomBytes.length);

            byte[] ltkData = new byte[1 + 16];
            ltkData[0] = Opcode.BLE_GATT_OP_PAIR_LTK.getValue();
            System.arraycopy(deviceBytes, 0, ltkData, 1, deviceBytes.length);

            // All three frames go to the same service and pair characteristic on the same device.
            Manufacture manufacture = Manufacture.getInstance();
            UUID service = manufacture.getUuid(Manufacture.UUIDType.SERVICE);
            UUID pair = manufacture.getUuid(Manufacture.UUIDType.PAIR);
            CommandBean networkNameBean = new CommandBean(service, pair, CommandBean.CommandType.WRITE, networkNameData);
            networkNameBean.macAddress = this.macAddress;
            CommandBean passBean = new CommandBean(service, pair, CommandBean.CommandType.WRITE, passData);
            passBean.macAddress = this.macAddress;
            CommandBean ltkBean = new CommandBean(service, pair, CommandBean.CommandType.WRITE, ltkData);
            ltkBean.macAddress = this.macAddress;

            write(networkNameBean,
                    new PairWriteResponse(this,passBean,ltkBean));
        } catch (NoSuchPaddingException e) {
            failReset("13004",e.getMessage());
        } catch (InvalidKeyException e) {
            failReset("13004",e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            failReset("13004",e.getMessage());
        } catch (IllegalBlockSizeException e) {
            failReset("13004",e.getMessage());
        } catch (UnsupportedEncodingException e) {
            failReset("13004",e.getMessage());
        } catch (NoSuchProviderException e) {
            failReset("13004",e.getMessage());
        } catch (BadPaddingException e) {
            failReset("13004",e.getMessage());
        }
    }

    /**
     * Detaches the listener: later timeouts still retry the read, but no success or failure is
     * reported.
     */
    public void clearCallback(){
        callback = null;
    }

}
