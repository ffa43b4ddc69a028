/*
 * Parses a dp report frame into a BLEDpResponseBean that holds one BLEDpBean per dp. The pv given
 * to the constructor, 3 by default, selects the layout. pv 4 adds a header of version, four-byte
 * sn, type byte and flag, and uses two-byte dp lengths where other values use one byte.
 * bleDpResponseBean and success are set only after every dp is read, so a truncated frame leaves
 * them unchanged even though header fields may already be updated.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.bluetooth.ByteUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * DpsReportRep dp 上报
 */
public class DpsReportRep extends Reps {

    public int version = 0;
    public int sn = 0;
    public int b_type = 0;
    public int type = 0;
    public int flag = 0;
    public int pv = 3;
    public boolean needAck;
    public BLEDpResponseBean bleDpResponseBean;

    public DpsReportRep() {

    }

    public DpsReportRep(int pv) {
        this.pv = pv;
    }

    @Override
    public void parseRep(byte[] data) {
        try {
            //pv 3.x:
            //dpId dpType dpLen0 dpDataValue0_dpId2_dpType3_dpLen2_dpValue2 dpId dpType dpValue1
            //pv 4.0:
            //version: 0x4
            //sn: 0x00 01 15 37
            //net | bind | 0 | b_type: 1bit+1bit+1bit+5bits
            //flag: 8bits
            //dpId 1byte dpType 1byte dpLen 2byte dpDataValue0
            //dpId          1byte 0x10
            //dpType        1byte 0x02--value 0x00 00 00 04
            //dpLen         2byte 0x00 04 (4bytes)
            //dpDataValue   4byte 0x00 00 00 04 (dpValue)
            BLEDpResponseBean bleDpResponseBean = new BLEDpResponseBean();
            List<BLEDpBean> bleDpBeanList = new ArrayList<>();
            bleDpResponseBean.setType(32769);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            if (pv == 4) {
                version = byteBuffer.get() & 0xFF;
                byte[] snBytes = new byte[4];
                byteBuffer.get(snBytes);
                sn = ByteUtil.bytesToInt(snBytes, 0);
                b_type = byteBuffer.get() & 0xFF;
                type = b_type & 0x0F;
                // The low four bits of b_type give type, and a clear top bit means an ack is
                // needed. For example, 0x81 gives type 1 and needAck false.
                int bNeedAck = b_type >> 7;
                needAck = bNeedAck == 0;
                flag = byteBuffer.get() & 0xFF;
            }
            // The do-while reads at least one dp, so empty data throws at once, and it stops when
            // no bytes remain. For example, pv 4 bytes 10 02 00 04 00 00 00 04 give id 16, type 2,
            // length 4 and a four-byte value.
            do {
                int id = byteBuffer.get() & 0xFF;
                int dpType = byteBuffer.get() & 0xFF;
                int dpLen = 0;
                if (pv == 4) {
                    byte[] dpLen2Bytes = new byte[2];
                    byteBuffer.get(dpLen2Bytes);
                    dpLen = ByteUtil.shortBytesToInt(dpLen2Bytes);
                } else {
                    dpLen = byteBuffer.get() & 0xFF;
                }
                byte[] dpValue = new byte[dpLen];
                byteBuffer.get(dpValue);
                BLEDpBean bleDpBean = new BLEDpBean();
                bleDpBean.setId(id);
                bleDpBean.setType(dpType);
                bleDpBean.setLen(dpLen);
                bleDpBean.setData(dpValue);
                bleDpBeanList.add(bleDpBean);
            } while (byteBuffer.remaining() > 0);

            bleDpResponseBean.setDpList(bleDpBeanList);
            this.bleDpResponseBean = bleDpResponseBean;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
