/*
 * Decodes a binary batch payload. The payload starts with the marker bytes 0xAA 0xBB 0xCC 0xDD,
 * then a four-byte describe length, then a describe block of type-length-value entries, optionally
 * followed by fixed-width dp records. parseHead reads only the describe block, and it succeeds
 * only when nothing follows that block. parseDataBean then splits a separate value array, using
 * the dp descriptions and the time dp id taken from that result. parseDescribeBean does both steps
 * on one array and stores the records in the bean it returns. Each step writes its progress and
 * errors to the batch log under the uuid passed in.
 */
package com.tuya.sdk.ble.core.channel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.utils.ASCUtils;
import com.tuya.sdk.ble.core.utils.BLEDataConvert;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.smart.android.common.utils.HexUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DpDataParser {

    /**
     * Returns the describe fields, or null in any of these cases: the array has 8 bytes or fewer,
     * lacks the marker, declares a non-positive length, yields a sub array that is not the
     * declared length, or has any bytes after the describe block. A truncated entry inside the
     * block is logged, and the fields read before it are kept.
     */
    public static DataParseBean parseHead(String uuid,byte[] desheadBytes) {
        if (desheadBytes.length <= 8) {
            return null;
        }
        DataParseBean dataParseBean = new DataParseBean();
        // val masks each byte to 0..255 so it can be compared with 0xAA and the other marker
        // values; a raw signed byte would compare as negative.
        boolean head = (val(desheadBytes[0]) == 0xAA && val(desheadBytes[1]) == 0xBB && val(desheadBytes[2]) == 0xCC && val(desheadBytes[3]) == 0xDD);
        if (!head) {
            return null;
        }
        // little-endian length of the describe block
        int desLength = val(desheadBytes[4]) | val(desheadBytes[5]) << 8 | val(desheadBytes[6]) << 16 | val(desheadBytes[7]) << 24;
        // Example: bytes 4..7 of 0x10 0x00 0x00 0x00 give 16. A length whose last byte is 0x80 or
        // more turns the int negative, and it is rejected here just like zero.
        if (desLength <= 0) {
            return null;
        }
        byte[] des = ByteUtil.subByte(desheadBytes, 8, desLength);
        if (des.length != desLength) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(des);
        try {
            // Each entry is one type byte, one unsigned length byte and that many value bytes. An
            // entry whose length runs past the end of the block throws BufferUnderflowException,
            // which ends the loop. Types above 5 are read and ignored.
            while (byteBuffer.remaining() > 0) {
                int type = byteBuffer.get() & 0xff;
                int length = byteBuffer.get() & 0xff;
                byte[] dst = new byte[length];
                byteBuffer.get(dst);
                if (type == 0) {
                    dataParseBean.pid = ASCUtils.byteToString(dst);
                } else if (type == 1) {
                    List<DataParseBean.DpDesBean> desBeans = new ArrayList<>(dst.length / 3);
                    // Type 1 holds triples of dp id, data type and byte width. The i + 2 < length
                    // test drops a trailing group of one or two bytes, so 6 bytes give two
                    // descriptions and 7 bytes still give two.
                    for (int i = 0; i + 2 < dst.length; i += 3) {
                        DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                        dpDesBean.dpId = dst[i] & 0xff;
                        dpDesBean.type = dst[i + 1] & 0xff;
                        dpDesBean.length = dst[i + 2] & 0xff;
                        desBeans.add(dpDesBean);
                    }
                    dataParseBean.updateDpDesBean(desBeans);
                } else if (type == 2) {
                    // Only the first byte of a type 2 entry is used; it is the dp id whose value
                    // becomes the record time.
                    dataParseBean.timeDpId = dst[0] & 0xff;
                } else if (type == 3) {
                    dataParseBean.uuid = ASCUtils.byteToString(dst);
                } else if (type == 4) {
                    dataParseBean.otaDes = ASCUtils.byteToString(dst);
                } else if (type == 5){
                    // Type 5 holds a dp id, a length and that many filter bytes per item, and
                    // these go to updateDpDesBeanFilter. During record parsing, a value equal to a
                    // description's filterValue is skipped.
                    List<DataParseBean.DpDesBean> tempBeans = new ArrayList<>();
                    ByteBuffer filterValue = ByteBuffer.wrap(dst);
                    while (filterValue.remaining() > 0) {
                        DataParseBean.DpDesBean tempBean = new DataParseBean.DpDesBean();
                        tempBean.dpId = filterValue.get() & 0xff;
                        tempBean.length = filterValue.get() & 0xff;
                        byte[] filter = new byte[tempBean.length];
                        filterValue.get(filter);
                        tempBean.filterValue = filter;
                        tempBeans.add(tempBean);
                    }
                    dataParseBean.updateDpDesBeanFilter(tempBeans);
                }
            }
        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            saveBatchData(uuid,"[parse1][ERROR] parse describe exception "+exception.getMessage());
        }
        saveBatchData(uuid,"[parse1][des] pid = "+dataParseBean.pid);
        saveBatchData(uuid,"[parse1][des] timeDpId = "+dataParseBean.timeDpId);
        saveBatchData(uuid,"[parse1][des] uuid = "+dataParseBean.uuid);
        saveBatchData(uuid,"[parse1][des] otaDes = "+dataParseBean.otaDes);
        saveBatchData(uuid,"[parse1][des] dpDesList \n"+dataParseBean.dpDesList);
        // Bytes after the describe block would be dp records. This method expects them to be
        // passed separately to parseDataBean, so any trailing byte makes the result null.
        byte[] values = ByteUtil.subByteScope(desheadBytes, desLength + 8, desheadBytes.length);
        saveBatchData(uuid,"[parse1][data] data.length  "+ values.length);
        if (values.length>0){
            return null;
        }
        return dataParseBean;
    }

    /**
     * Splits values into records, each holding every described dp in list order at its fixed
     * width; returns null on empty input, no descriptions, a zero-width dp or a trailing partial
     * record.
     */
    public static List<DataParseBean.BatchDps> parseDataBean(String uuid,byte[] values, int timeDpId,List<DataParseBean.DpDesBean> desBeans) {
        if (values.length == 0) {
            return null;
        }
        saveBatchData(uuid,"[parse1][data] data.length  "+ values.length);
        try {
            ByteBuffer valueBuffer = ByteBuffer.wrap(values);
            if (desBeans == null || desBeans.size() == 0) {
                return null;
            }
            int size = desBeans.size();
            List<DataParseBean.BatchDps> batchDps = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            // Each pass builds one record by reading every description's width in list order, so
            // the buffer must hold a whole number of records. Example: widths 1, 4 and 2 consume 7
            // bytes per record, so 14 bytes give two records, while 10 bytes throw and the catch
            // returns null.
            while (valueBuffer.remaining() > 0) {
                DataParseBean.BatchDps batch = new DataParseBean.BatchDps();
                Map<String, Object> singleMap = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // A zero width aborts the whole parse with null, discarding records already
                    // built.
                    if (desBeans.get(i).length == 0) {
                        return null;
                    }
                    byte[] perV = new byte[desBeans.get(i).length];
                    valueBuffer.get(perV);
                    int dpId = desBeans.get(i).dpId;
                    int type = desBeans.get(i).type;
                    // A value equal to its dp's filter bytes is skipped after its bytes are
                    // consumed. The record therefore stays aligned but omits that dp, and a
                    // filtered time dp leaves the record time unset.
                    if (desBeans.get(i).filterValue!=null&&Arrays.equals(perV,desBeans.get(i).filterValue)){
                        continue;
                    }
                    // The time dp is checked before the type, so its value goes to the record time
                    // and never into the dp map.
                    if (timeDpId == dpId) {
                        batch.setDpsTime(parseDpTime(perV));
                    } else if (type == 0) {
                        singleMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(perV));
                    } else if (type == 1) {
                        // Only the first byte decides the boolean: any non-zero value is true.
                        singleMap.put(String.valueOf(dpId), (perV[0] == 0) ? false : true);
                    } else if (type == 2) {
                        singleMap.put(String.valueOf(dpId), BLEDataConvert.byteArray2Int(perV));
                    } else if (type == 3) {
                        singleMap.put(String.valueOf(dpId), ASCUtils.byteToString(perV));
                    } else if (type == 4) {
                        singleMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(perV));
                    } else if (type == 7) {
                        // ByteBuffer reads big-endian, so type 7 takes the first two bytes as a
                        // char. A width under 2 for types 7, 9 or 10 throws
                        // BufferUnderflowException and fails the parse.
                        singleMap.put(String.valueOf(dpId), ByteBuffer.wrap(perV).getChar());
                    } else if (type == 8) {
                        singleMap.put(String.valueOf(dpId), ByteUtil.getUnsignedByte(perV[0]));
                    } else if (type == 9) {
                        // Type 9 is a signed big-endian short, so 0xFF 0xFE gives -2.
                        singleMap.put(String.valueOf(dpId), ByteBuffer.wrap(perV).getShort());
                    } else if (type == 10) {
                        singleMap.put(String.valueOf(dpId), ByteUtil.getUnsignedByte(ByteBuffer.wrap(perV).getShort()));
                    }
                }
                // Types not handled above, such as 5 and 6, add nothing to the map. A record whose
                // map stays empty, for example one holding only the time dp or only filtered
                // values, is logged but not returned.
                String dps = JSON.toJSONString(singleMap);
                if (!TextUtils.equals(dps,"{}")){
                    // A record without a decoded time is stamped with the current time in seconds.
                    if (TextUtils.isEmpty(batch.getDpsTime())) {
                        batch.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                        saveBatchData(uuid,"[parse1][data] fill time= "+String.valueOf(System.currentTimeMillis() / 1000));
                    }
                    batch.setDps(dps);
                    batchDps.add(batch);
                }
                stringBuilder.append("[parse1][data] dps = "+dps+"\n");
            }
            saveBatchData(uuid,stringBuilder.toString());
            return batchDps;
        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            saveBatchData(uuid,"[parse1][ERROR] parse data exception "+ exception.getMessage());
        }
        return null;
    }



    /**
     * Parses the describe block exactly as parseHead does, then decodes any trailing bytes into
     * the bean's batchDps. Unlike parseHead, trailing data is expected here. An underflow while
     * reading records keeps the describe fields and returns the bean without batchDps, while a
     * zero-width description returns null.
     */
    public static DataParseBean parseDescribeBean(String uuid,byte[] allBytes) {
        if (allBytes.length <= 8) {
            return null;
        }
        DataParseBean dataParseBean = new DataParseBean();
        boolean head = (val(allBytes[0]) == 0xAA && val(allBytes[1]) == 0xBB && val(allBytes[2]) == 0xCC && val(allBytes[3]) == 0xDD);
        if (!head) {
            return null;
        }
        // little-endian length of the describe block
        int desLength = val(allBytes[4]) | val(allBytes[5]) << 8 | val(allBytes[6]) << 16 | val(allBytes[7]) << 24;
        if (desLength <= 0) {
            return null;
        }
        byte[] des = ByteUtil.subByte(allBytes, 8, desLength);
        if (des.length != desLength) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(des);
        try {
            while (byteBuffer.remaining() > 0) {
                int type = byteBuffer.get() & 0xff;
                int length = byteBuffer.get() & 0xff;
                byte[] dst = new byte[length];
                byteBuffer.get(dst);
                if (type == 0) {
                    dataParseBean.pid = ASCUtils.byteToString(dst);
                } else if (type == 1) {
                    List<DataParseBean.DpDesBean> desBeans = new ArrayList<>(dst.length / 3);
                    for (int i = 0; i + 2 < dst.length; i += 3) {
                        DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                        dpDesBean.dpId = dst[i] & 0xff;
                        dpDesBean.type = dst[i + 1] & 0xff;
                        dpDesBean.length = dst[i + 2] & 0xff;
                        desBeans.add(dpDesBean);
                    }
                    dataParseBean.updateDpDesBean(desBeans);
                } else if (type == 2) {
                    dataParseBean.timeDpId = dst[0] & 0xff;
                } else if (type == 3) {
                    dataParseBean.uuid = ASCUtils.byteToString(dst);
                } else if (type == 4) {
                    dataParseBean.otaDes = ASCUtils.byteToString(dst);
                } else if (type == 5){
                    List<DataParseBean.DpDesBean> tempBeans = new ArrayList<>();
                    ByteBuffer filterValue = ByteBuffer.wrap(dst);
                    while (filterValue.remaining() > 0) {
                        DataParseBean.DpDesBean tempBean = new DataParseBean.DpDesBean();
                        tempBean.dpId = filterValue.get() & 0xff;
                        tempBean.length = filterValue.get() & 0xff;
                        byte[] filter = new byte[tempBean.length];
                        filterValue.get(filter);
                        tempBean.filterValue = filter;
                        tempBeans.add(tempBean);
                    }
                    dataParseBean.updateDpDesBeanFilter(tempBeans);
                }
            }
        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            saveBatchData(uuid,"[parse][ERROR] parse describe exception "+exception.getMessage());
        }
        saveBatchData(uuid,"[parse][des] pid = "+dataParseBean.pid);
        saveBatchData(uuid,"[parse][des] timeDpId = "+dataParseBean.timeDpId);
        saveBatchData(uuid,"[parse][des] uuid = "+dataParseBean.uuid);
        saveBatchData(uuid,"[parse][des] otaDes = "+dataParseBean.otaDes);
        saveBatchData(uuid,"[parse][des] dpDesList \n"+dataParseBean.dpDesList);
        byte[] values = ByteUtil.subByteScope(allBytes, desLength + 8, allBytes.length);
        saveBatchData(uuid,"[parse][data] data.length  "+ values.length);
        try {
            ByteBuffer valueBuffer = ByteBuffer.wrap(values);
            List<DataParseBean.DpDesBean> desBeans = dataParseBean.dpDesList;
            // With no descriptions there is nothing to split, so the bean is returned with only
            // its describe fields and batchDps left unset.
            if (desBeans == null || desBeans.size() == 0) {
                return dataParseBean;
            }
            int size = desBeans.size();
            List<DataParseBean.BatchDps> batchDps = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            while (valueBuffer.remaining() > 0) {
                DataParseBean.BatchDps batch = new DataParseBean.BatchDps();
                Map<String, Object> singleMap = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    if (desBeans.get(i).length == 0) {
                        return null;
                    }
                    byte[] perV = new byte[desBeans.get(i).length];
                    valueBuffer.get(perV);
                    int dpId = desBeans.get(i).dpId;
                    int type = desBeans.get(i).type;
                    if (desBeans.get(i).filterValue!=null&&Arrays.equals(perV,desBeans.get(i).filterValue)){
                        continue;
                    }
                    // The time dp id comes from the bean parsed just above rather than from a
                    // parameter.
                    if (dataParseBean.timeDpId == dpId) {
                        batch.setDpsTime(parseDpTime(perV));
                    } else if (type == 0) {
                        singleMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(perV));
                    } else if (type == 1) {
                        singleMap.put(String.valueOf(dpId), (perV[0] == 0) ? false : true);
                    } else if (type == 2) {
                        singleMap.put(String.valueOf(dpId), BLEDataConvert.byteArray2Int(perV));
                    } else if (type == 3) {
                        singleMap.put(String.valueOf(dpId), ASCUtils.byteToString(perV));
                    } else if (type == 4) {
                        singleMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(perV));
                    } else if (type == 7) {
                        singleMap.put(String.valueOf(dpId), ByteBuffer.wrap(perV).getChar());
                    } else if (type == 8) {
                        singleMap.put(String.valueOf(dpId), ByteUtil.getUnsignedByte(perV[0]));
                    } else if (type == 9) {
                        singleMap.put(String.valueOf(dpId), ByteBuffer.wrap(perV).getShort());
                    } else if (type == 10) {
                        singleMap.put(String.valueOf(dpId), ByteUtil.getUnsignedByte(ByteBuffer.wrap(perV).getShort()));
                    }
                }
                String dps = JSON.toJSONString(singleMap);
                if (!TextUtils.equals(dps,"{}")){
                    if (TextUtils.isEmpty(batch.getDpsTime())) {
                        batch.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                        saveBatchData(uuid,"[parse][data] fill time= "+String.valueOf(System.currentTimeMillis() / 1000));
                    }
                    batch.setDps(dps);
                    batchDps.add(batch);
                }
                stringBuilder.append("[parse][data] dps = "+dps+"\n");
            }
            // batchDps is assigned only after every record parsed, so a failure midway leaves it
            // unset.
            dataParseBean.batchDps = batchDps;
            saveBatchData(uuid,stringBuilder.toString());
            return dataParseBean;
        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            saveBatchData(uuid,"[parse][ERROR] parse data exception "+exception.getMessage());
        }
        return dataParseBean;
    }

    private static int val(byte num) {
        return num & 0xff;
    }

    // 4 bytes little-endian: year offset from 2018 (6 bits), month (4), day (5), hour (5), minute (6), second (6)
    private static String parseDpTime(byte[] src) {
        // Example: bytes 0x85 0xA7 0xDE 0x18 decode to 2024-03-15 10:30:05; the masks after each
        // shift cancel the sign of bytes above 0x7F. The Calendar uses the device's default time
        // zone, and any length other than 4 yields the current time instead.
        if (src.length == 4) {
            int year = ((src[3] >> 2) & 0x3F) + 2018;
            int month = ((src[3] & 0x03) << 2) | ((src[2] >> 6) & 0x03);
            int day = (src[2] >> 1) & 0x1F;
            int hour = ((src[2] & 0x01) << 4) | ((src[1] >> 4) & 0x0F);
            int minute = ((src[1] & 0x0F) << 2) | ((src[0] >> 6) & 0x03);
            int second = src[0] & 0x3F;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            return String.valueOf(calendar.getTimeInMillis() / 1000);
        }
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Every log line goes to BusinessLog.mInstance under the uuid given by the caller.
     */
    private static void saveBatchData(String uuid,String log){
        BusinessLog.mInstance.saveBatchLog(uuid,log);
    }

}
