/*
 * Parses a time-stamped DP report in one of two layouts chosen by pv. With pv 4 a 7-byte prefix
 * (version, 4-byte big-endian sn, type, flag) is read and stripped first. Both layouts then read a
 * time-format byte, an optional time and DP records. Record lengths are 2 bytes big-endian under
 * pv 4 and 1 byte otherwise. pv is 3 unless set through the int constructor.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.bluetooth.ByteArrayUtils2;
import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TimeDpsReportRep extends Reps {

    public int version;
    public int sn;
    public int type;
    /** The byte type comes from; its top bit clear asks for an ack. */
    public int b_type;
    public boolean needAck;
    public int flag;
    public int dpTime;
    public BLEDpResponseBean bleDpResponseBean;
    /**
     * Only 4 changes behaviour; any other value uses the 1-byte-length layout with no prefix.
     */
    public int pv = 3;


    public TimeDpsReportRep() {
        sn = 0;
        flag = 0;
    }

    public TimeDpsReportRep(int pv) {
        this.pv = pv;
    }

    @Override
    public void parseRep(byte[] data) {
        try {
            if (pv == 4) {
                version = data[0] & 0xff;
                byte[] snByte = new byte[4];
                snByte[0] = data[1];
                snByte[1] = data[2];
                snByte[2] = data[3];
                snByte[3] = data[4];

                // The four bytes copied from offsets 1 to 4 form the big-endian sequence number.
                sn = ByteUtils2.bytesToInt32BE(snByte, 0);
                type = data[5] & 0xff;
                b_type = type;
                // Type 0x05 shifted right 7 gives 0, so needAck is true; 0x85 gives 1, so it is
                // false.
                needAck = b_type >> 7 == 0;
                flag = data[6] & 0xff;

                // data is replaced by the part after the prefix so the offsets below start at 0 in
                // both layouts.
                data = ByteUtils2.copyLength(data, 7, data.length - 7);
            }

            int idx = 0;
            int dTime = data[idx++] & 0xff;
            byte[] t;
            if (dTime == 0) {
                // One format byte plus 13 digits makes 14. A shorter array returns without
                // success, although under pv 4 the prefix fields are already set.
                if (data.length < 14)
                    return;
                t = ByteUtils2.copyLength(data, idx, 13);
                idx += t.length;
                String timeStr = ByteArrayUtils2.bytesToUtf8(t);
                try {
                    // Milliseconds are truncated to seconds; unparsable text is printed and
                    // parsing continues with dpTime unchanged.
                    dpTime = (int) (Long.parseLong(timeStr) / 1000);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if (dTime == 1) {
                // One format byte plus a 4-byte big-endian time makes 5.
                if (data.length < 5)
                    return;
                t = ByteUtils2.copyLength(data, idx, 4);
                idx += t.length;
                dpTime = ByteArrayUtils2.bytesToInt32BE(t, 0);
            }
            byte[] bys = ByteUtils2.copyLength(data, idx, data.length - idx);
            BLEDpResponseBean bleDpResponseBean = new BLEDpResponseBean();
            List<BLEDpBean> dpList = new ArrayList<>();
            bleDpResponseBean.setType(32769);
            ByteBuffer bb = ByteBuffer.wrap(bys);
            // Reads at least one record, so no bytes after the time makes it throw and leaves
            // bleDpResponseBean unchanged.
            do {
                int dpId = bb.get() & 0xff;
                int dpType = bb.get() & 0xff;
                int length = 0;
                byte[] dpData;
                // Under pv 4, 02 01 00 03 aa bb cc gives id 2, type 1, length 3. Under pv 3 the
                // same record is 02 01 03 aa bb cc.
                if (pv == 4) {
                    byte[] dpv4Length = new byte[2];
                    bb.get(dpv4Length);
                    length = ByteUtils2.bytesToUint16BE(dpv4Length);
                } else {
                    length = bb.get() & 0xff;
                }

                dpData = new byte[length];
                bb.get(dpData);
                BLEDpBean bleDpBean = new BLEDpBean();
                bleDpBean.setId(dpId);
                bleDpBean.setType(dpType);
                bleDpBean.setLen(length);
                bleDpBean.setData(dpData);
                dpList.add(bleDpBean);
            } while (bb.remaining() > 0);
            bleDpResponseBean.setDpList(dpList);
            this.bleDpResponseBean = bleDpResponseBean;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
