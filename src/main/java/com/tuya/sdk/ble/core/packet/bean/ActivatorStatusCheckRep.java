/*
 * Parses an activation status reply whose first byte is stored as flag. Only flags 1 through 3
 * carry a length-prefixed UTF-8 token, and only those set success. Any other flag leaves token
 * empty and success unset.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;

@Deprecated
public class ActivatorStatusCheckRep extends Reps {

    public String token = "";
    public int flag;

    @Override
    public void parseRep(byte[] data) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            flag = byteBuffer.get() & 0xFF;

            if (flag >= 1 && flag <= 3) {
                int tokenLen = byteBuffer.get() & 0xFF;

                byte[] tokenData = new byte[tokenLen];
                byteBuffer.get(tokenData);
                token = ByteUtils2.bytesToUtf8(tokenData);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
