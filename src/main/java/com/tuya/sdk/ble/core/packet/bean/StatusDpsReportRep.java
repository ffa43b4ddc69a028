/*
 * Parses two raw bytes into rsnh and rshl, a flag byte, then a run of DP records. Each record
 * holds an id, a type, a 1-byte length and that many data bytes. The records are collected into a
 * BLEDpResponseBean of type 32769, which is published only if every record parses.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 上报设备状态和全部功能点数据 0x8004
 */

public class StatusDpsReportRep extends Reps {

    public byte rsnh;
    public byte rshl;
    public int flag;
    public BLEDpResponseBean bleDpResponseBean;

    @Override
    public void parseRep(byte[] data) {
        try {
            rsnh = data[0];
            rshl = data[1];
            flag = data[2] & 0xff;
            // Records start right after the 3-byte header.
            byte[] bys = ByteUtils2.copyLength(data, 3, data.length - 3);
            BLEDpResponseBean bleDpResponseBean = new BLEDpResponseBean();
            List<BLEDpBean> dpList = new ArrayList<>();
            bleDpResponseBean.setType(32769);
            ByteBuffer bb = ByteBuffer.wrap(bys);
            // The do-while reads at least one record, so a payload of exactly 3 bytes throws. A
            // record whose length runs past the end also throws and discards all records. Record
            // bytes 01 01 01 05 give id 1, type 1, length 1 and data {05}.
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
            // Assigned only after the whole loop finishes, so a failed parse leaves the field as
            // it was.
            this.bleDpResponseBean = bleDpResponseBean;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
