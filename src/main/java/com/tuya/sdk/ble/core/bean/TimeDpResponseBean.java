/*
 * Decodes a data-point report that carries a timestamp: it reads a 3-byte header, decrypts or
 * copies the payload, takes the time from the payload's front, and passes the rest to
 * BLEJniLib.parseKLVData, whose output buffer getDpResponseBean splits into BLEDpBean records. Any
 * early return leaves dpResponseBean null and dpTime 0.
 */
package com.tuya.sdk.ble.core.bean;

import android.text.TextUtils;

import com.tuya.ble.jni.BLEJniLib;
import com.tuya.sdk.bluetooth.BleCryptoUtil;
import com.tuya.sdk.bluetooth.ByteArrayUtils2;
import com.tuya.sdk.bluetooth.ByteUtils;
import com.tuya.sdk.bluetooth.ByteUtils2;
import com.tuya.sdk.bluetooth.PacketDecoder;
import com.tuya.sdk.bluetooth.PlainDataReceiver;
import com.tuya.smart.android.common.utils.L;

public class TimeDpResponseBean {
    public static final String TAG = "TimeDpResponseBean";
    public int type;
    public int dpTime = 0;
    public BLEDpResponseBean dpResponseBean;
    public int subType;

    public TimeDpResponseBean(PacketDecoder packetDecoder, byte[] data) {
        int offset = 0;

        type = data[0] & 0xff;
        int packetLength = data[1] & 0xFF;
        subType = data[2] & 0xFF;
        offset += 3;

        byte[] timeDpVaule = null;
        // A PlainDataReceiver decoder means the packetLength-1 payload bytes are decrypted with
        // its key into a hex string, which is then turned back into bytes; other decoders take
        // packetLength bytes as they are.
        if (packetDecoder instanceof PlainDataReceiver) {
            String realValue = BleCryptoUtil.decryptToString(ByteUtils2.copyLength(data, offset, packetLength - 1), packetDecoder.getKeyRequest(), true);
            if (TextUtils.isEmpty(realValue)) {
                return;
            }
            timeDpVaule = ByteUtils.hexStringToBytes(realValue);
        } else {
            timeDpVaule = ByteUtils2.copyLength(data, offset, packetLength);
        }
        if (timeDpVaule == null || timeDpVaule.length == 0) {
            return;
        }
        offset = 0;
        int hasTime = (int) (timeDpVaule[offset]) & 0xff;
        offset += 1;

        // Marker 0 means 13 ASCII digits of milliseconds, cut to seconds: "1234567890123" gives
        // 1234567890, and unparseable text leaves dpTime 0. Marker 1 means a 4-byte little-endian
        // seconds value.
        if (hasTime == 0) {
            if (timeDpVaule.length < 14) {
                return;
            }
            byte[] timeStr = ByteUtils2.copyLength(timeDpVaule, offset, 13);
            offset += timeStr.length;
            try {
                dpTime = (int) (Long.parseLong(ByteArrayUtils2.bytesToUtf8(timeStr)) / 1000);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (hasTime == 1) {
            if (timeDpVaule.length < 5) {
                return;
            }
            byte[] timeHex = ByteUtils2.copyLength(timeDpVaule, offset, 4);
            offset += timeHex.length;
            dpTime = ByteArrayUtils2.bytesToInt32LE(timeHex, 0);
        } else {
            L.e(TAG, "TimeDpResponseBean: time not support");
        }

        byte[] dpVaule = ByteUtils2.copyLength(timeDpVaule, offset, timeDpVaule.length - offset);
        // Layout of the output buffer as read below: byte 0 is the response type, byte 1 the
        // length of the records that follow, and records start at byte 2.
        byte[] dpKLVValue = new byte[260];
        BLEJniLib.getInstance().parseKLVData(dpVaule, dpVaule.length, subType, dpKLVValue);

        int klvType = dpKLVValue[0] & 0xff;
        dpResponseBean = getDpResponseBean(dpKLVValue, klvType);
    }

    private BLEDpResponseBean getDpResponseBean(byte[] klvData, int type) {
        // The limit is capped at the buffer size. With byte 1 = 8, allLen is 10: a record at 2
        // with len 1 covers bytes 2–5, one at 6 covers 6–9, and index 10 ends the loop. A record
        // whose data would pass allLen stops parsing and keeps the earlier records.
        int allLen = Math.min((klvData[1] & 0xff) + 2, klvData.length);
        int index = 2;
        BLEDpResponseBean dpResponseBean = new BLEDpResponseBean();
        while (index + 3 <= allLen) {
            int dpLen = klvData[index + 2] & 0xff;
            if (index + 3 + dpLen > allLen) {
                L.e(TAG, "getDpResponseBean: dp length out of range");
                break;
            }
            BLEDpBean bean = new BLEDpBean(klvData, index);
            dpResponseBean.getDpList().add(bean);
            index += bean.getAllBeanLen();
        }
        dpResponseBean.setType(type);

        return dpResponseBean;
    }

    @Override
    public String toString() {
        return "TimeDpResponseBean{" +
                "type=" + type +
                ", subType=" + subType +
                ", dpTime=" + dpTime +
                "，dpResponseBean" + dpResponseBean +
                '}';

    }
}
