/*
 * Parses the acknowledgement for sent data points. With pv 4, the reply carries a two-byte
 * big-endian sn, a flag byte and a result byte. Otherwise it carries only the result byte. The
 * no-argument constructor leaves pv at 0.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtils2;

public class DpsSendRep extends Reps {

    /**
     * 协议版本
     */
    public int pv;
    /**
     * 包号
     */
    public int sn = 0;
    public int flag = 0;
    public boolean status;

    @Override
    public void parseRep(byte[] data) {
        try {

            // For example, the bytes 00 05 00 00 give sn 5, flag 0 and status true. Fewer than
            // four bytes throw, so success stays unset.
            if (pv == 4) {
                sn = ByteUtils2.bytesToUint16BE(new byte[]{data[0], data[1]});
                flag = data[2] & 0xFF;
                status = (data[3] & 0xFF) == 0;
            } else {
                status = (data[0] & 0xFF) == 0;
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DpsSendRep() {

    }

    public DpsSendRep(int pv) {
        this.pv = pv;
    }
}
