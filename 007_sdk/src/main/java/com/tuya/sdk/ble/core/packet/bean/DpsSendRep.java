/*
 * Parses a device's reply to a dp send; the byte layout depends on the pv given to the
 * constructor, which is 0 by default.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtil;

/**
 * DpsSendRep 发送dp返回
 */
public class DpsSendRep extends Reps {

    public int sn = 0;
    public int flag = 0;
    public int pv;
    public boolean status;

    public DpsSendRep() {

    }

    public DpsSendRep(int pv) {
        this.pv = pv;
    }

    @Override
    public void parseRep(byte[] data) {
        try {
            // pv 4 reads a two-byte sn, a flag byte and a status byte. Other pv values read only
            // the status byte, and a status byte of 0 sets status true.
            if (pv == 4) {
                sn = ByteUtil.shortBytesToInt(new byte[]{data[0], data[1]});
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

}
