/*
 * A BaseReceiver that only supplies a key for FLAG_1_KEY1, returning whatever setEncryptedAuthKey
 * stored; every other flag, or an unset key, yields null.
 */
package com.tuya.sdk.ble.core.packet;

public class UnbindReceiver extends BaseReceiver {

    private byte[] encryptedAuthKey;

    public void setEncryptedAuthKey(byte[] encryptedAuthKey) {
        this.encryptedAuthKey = encryptedAuthKey;
    }

    @Override
    byte[] getSecretKey(int flag) {

        byte[] key = null;
        if (flag == SecurityFlag.FLAG_1_KEY1) {
            if (encryptedAuthKey != null) {
                key = encryptedAuthKey;
            }
        }
        return key;
    }
}
