/*
 * Parses the same header as the plain status report (rsnh, rshl, flag), then a time-format byte at
 * offset 3, an optional timestamp in dpTime, and DP records with 1-byte lengths. The records go
 * into a BLEDpResponseBean of type 32769.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.bluetooth.ByteArrayUtils2;
import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class StatusTimeDpsReportRep extends Reps {

    public byte rsnh;
    public byte rshl;
    public int flag;
    public int dpTime;

    public BLEDpResponseBean bleDpResponseBean;

    @Override
    public void parseRep(byte[] data) {
        try {
            rsnh = data[0];
            rshl = data[1];
            flag = data[2] & 0xff;
            int idx = 3;
            int dTime = data[idx++] & 0xff;
            byte[] t;
            // Format 0 is 13 ASCII digits after the 4 header bytes, so at least 17 bytes are
            // needed; anything shorter returns without setting success.
            if (dTime == 0) {
                if (data.length < 17)
                    return;
                t = ByteUtils2.copyLength(data, idx, 13);
                idx += t.length;
                String timeStr = ByteArrayUtils2.bytesToUtf8(t);
                try {
                    // Milliseconds are truncated to seconds: "0000000012345" gives 12. Non-numeric
                    // text is printed and dpTime keeps its previous value, but parsing continues.
                    dpTime = (int) (Long.parseLong(timeStr) / 1000);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if (dTime == 1) {
                // Format 1 is a 4-byte big-endian count after the 4 header bytes, so at least 8
                // bytes are required.
                if (data.length < 8)
                    return;
                t = ByteUtils2.copyLength(data, idx, 4);
                idx += t.length;
                dpTime = ByteArrayUtils2.bytesToInt32BE(t, 0);
            }
            // For any other format value no time bytes are consumed and records start at offset 4.
            byte[] bys = ByteUtils2.copyLength(data, idx, data.length - idx);
            BLEDpResponseBean bleDpResponseBean = new BLEDpResponseBean();
            List<BLEDpBean> dpList = new ArrayList<>();
            bleDpResponseBean.setType(32769);
            ByteBuffer bb = ByteBuffer.wrap(bys);
            // At least one record is read, so a payload with no bytes after the time throws and
            // success stays unset.
            do {
                int dpId = bb.get() & 0xff;
                int dpType = bb.get() & 0xff;
                int length = bb.get() & 0xff;
                byte[] dpData;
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
