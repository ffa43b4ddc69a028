/*
 * Decodes a data-point report into a BLEDpResponseBean holding BLEDpBean records, each with an id,
 * a type, a length and a payload. The byte layout depends on pv, which has to be set through the
 * constructor before parseRep runs. With pv 4, a seven-byte header comes first: a version byte, a
 * four-byte big-endian sn, then type and flag bytes. On any decoding error the exception is
 * printed, bleDpResponseBean keeps its previous value and success is not set.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.bluetooth.ByteUtils2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DpsReportRep extends Reps {

    /**
     * 协议版本 默认3
     */
    public int pv = 3;
    public int version = 0;
    /**
     * 包号
     */
    public int sn = 0;
    public int type = 0;
    public int flag = 0;

    @Override
    public void parseRep(byte[] data) {
        try {
            BLEDpResponseBean bleDpResponseBean = new BLEDpResponseBean();
            List<BLEDpBean> bleDpList = new ArrayList<>();
            // The bean type is always this fixed constant, even for pv 4. The header's type byte
            // read below is stored only in this object's own type field.
            bleDpResponseBean.setType(32769);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            // 协议版本 4 带有头部和两字节长度
            if (pv == 4) {
                version = byteBuffer.get() & 0xFF;
                byte[] snData = new byte[4];
                byteBuffer.get(snData);
                sn = ByteUtils2.bytesToInt32BE(snData, 0);
                type = byteBuffer.get() & 0xFF;
                flag = byteBuffer.get() & 0xFF;
            }
            // Because this is a do-while, at least one record is required, so an empty payload
            // throws on the first get. A truncated length or payload also throws, since
            // ByteBuffer.get underflows. With pv 3, the bytes 01 01 01 05 decode to one record: id
            // 1, type 1, length 1, data {05}.
            do {
                int dpId = byteBuffer.get() & 0xFF;
                int dpType = byteBuffer.get() & 0xFF;
                int dpLen;
                if (pv == 4) {
                    byte[] lenData = new byte[2];
                    byteBuffer.get(lenData);
                    dpLen = ByteUtils2.bytesToUint16BE(lenData);
                } else {
                    dpLen = byteBuffer.get() & 0xFF;
                }

                byte[] dpData = new byte[dpLen];
                byteBuffer.get(dpData);

                BLEDpBean bleDpBean = new BLEDpBean();
                bleDpBean.setId(dpId);
                bleDpBean.setType(dpType);
                bleDpBean.setLen(dpLen);
                bleDpBean.setData(dpData);
                bleDpList.add(bleDpBean);
            } while (byteBuffer.remaining() > 0);
            bleDpResponseBean.setDpList(bleDpList);
            this.bleDpResponseBean = bleDpResponseBean;
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BLEDpResponseBean bleDpResponseBean;

    public DpsReportRep() {

    }

    public DpsReportRep(int pv) {
        this.pv = pv;
    }
}
