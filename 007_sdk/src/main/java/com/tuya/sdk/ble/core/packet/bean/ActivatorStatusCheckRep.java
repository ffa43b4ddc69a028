/*
 * Parses an activation status reply into a one-byte flag and, for flags 1 to 3, a length-prefixed
 * token.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtil;

import java.nio.ByteBuffer;

/**
 * ActivatorStatusCheckRep
 * 激活查询 进入配网 返回状态
 */
@Deprecated
public class ActivatorStatusCheckRep extends Reps {

    public int flag;
    public String token = "";

    @Override
    public void parseRep(byte[] data) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            flag = byteBuffer.get() & 0xff;
            // For example, bytes 02 03 aa bb cc give flag 2, length 3 and a token from the three
            // bytes. Other flags leave token empty and success unchanged.
            if (flag >= 1 && flag <= 3) {
                int len = byteBuffer.get() & 0xff;
                byte[] value = new byte[len];
                byteBuffer.get(value);
                token = ByteUtil.encodeToString(value);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
