/*
 * A BaseReceiver whose key lookup is passed straight to the ISecretKey given at construction.
 */
package com.tuya.sdk.ble.core.packet;

public class PackReceiver extends BaseReceiver {

    private ISecretKey key;

    public PackReceiver(ISecretKey key) {
        this.key = key;
    }

    @Override
    byte[] getSecretKey(int flag) {
        return key.getSecretKey(flag);
    }

}
