/*
 * Decodes a binary packet made of the magic bytes AA BB CC DD, a 4-byte little-endian descriptor
 * length, a tag-length-value descriptor and optional fixed-width data rows. parseDescribe accepts
 * only packets that hold a descriptor and no rows. parseDataPoints decodes header-less row bytes
 * against a column layout and time dp id supplied by the caller. parseWithData does both steps in
 * one pass and stores the rows in the bean's batchDps. Each row becomes a BatchDps whose dps is a
 * JSON map from dp id to decoded value, timed either by the timestamp dp through parseTimestamp or
 * by the current time.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.smart.android.common.utils.HexUtil;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataParser {


    /**
     * Undoes Java's signed bytes, e.g. (byte) 0xAA is -86 but returns 170.
     */
    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    public static DataParseBean parseDescribe(String tag, byte[] data) {
        // At least 9 bytes are required, the 8 header bytes plus one descriptor byte.
        if (data.length <= 8) { //描述头不全
            return null;
        }
        DataParseBean dataParseBean = new DataParseBean();
        //检查 [0][1][2][3]
        boolean isRightHead = (DataParser.toUnsigned(data[0]) == 0xAA && DataParser.toUnsigned(data[1]) == 0xBB && DataParser.toUnsigned(data[2]) == 0xCC && DataParser.toUnsigned(data[3]) == 0xDD);
        if (!isRightHead) { //协议头不正确
            return null;
        }

        //数据描述总长度  [4 5 6 7]
        int totalDesLength = (DataParser.toUnsigned(data[4]) | (DataParser.toUnsigned(data[5]) << 8) | (DataParser.toUnsigned(data[6]) << 16) | (DataParser.toUnsigned(data[7]) << 24));
        // The descriptor must fit in the bytes after the header, e.g. a 20-byte packet allows a
        // length of at most 12.
        if (totalDesLength <= 0 || totalDesLength > data.length - 8) {
            return null;
        }

        byte[] des = ByteUtils2.copyLength(data, 8, totalDesLength);
        if (des.length != totalDesLength) { //实际数据和数据描述总长不一致
            return null;
        }

        ByteBuffer desBuffer = ByteBuffer.wrap(des);

        try {
            // Each entry is a tag byte, a length byte, then that many value bytes. Tags other than
            // 0 to 5 are read and skipped. A length that runs past the end throws
            // BufferUnderflowException, which is caught below while keeping the fields parsed so
            // far.
            while (desBuffer.remaining() > 0) {
                int tags = desBuffer.get() & 0xFF;
                int length = desBuffer.get() & 0xFF;
                byte[] desTemp = new byte[length];
                desBuffer.get(desTemp);

                if (tags == 0) {//产品id
                    String pid = ByteUtils.decodeUtf8(desTemp);
                    dataParseBean.pid = pid;
                    continue;
                }
                if (tags == 1) {//数据点配置
                    // The value is a series of (dpId, type, length) triplets, e.g. length 7 gives
                    // two descriptors and one ignored trailing byte. The triplet order fixes the
                    // column order of every data row.
                    List<DataParseBean.DpDesBean> dpDesBeans = new ArrayList<>(length / 3);
                    int index = 0;
                    while ((index + 2) < length) {
                        DataParseBean.DpDesBean temp = new DataParseBean.DpDesBean();
                        temp.dpId = desTemp[index] & 0xff;
                        temp.type = desTemp[index + 1] & 0xff;
                        temp.length = desTemp[index + 2] & 0xff;
                        index += 3;
                        dpDesBeans.add(temp);
                    }
                    dataParseBean.updateDpDesBean(dpDesBeans);
                    continue;
                }
                if (tags == 2) {//时间戳id
                    if (desTemp.length > 0) {
                        // Only the first value byte is used; without tag 2, timeDpId keeps
                        // whatever value the new bean starts with.
                        int timeDp = desTemp[0] & 0xff;
                        dataParseBean.timeDpId = timeDp;
                    }
                    continue;
                }
                if (tags == 3) {//uuid
                    String uuid = ByteUtils.decodeUtf8(desTemp);
                    dataParseBean.uuid = uuid;
                    continue;
                }
                if (tags == 4) { //OTA
                    String otaDes = ByteUtils.decodeUtf8(desTemp);
                    dataParseBean.otaDes = otaDes;
                    continue;
                }
                if (tags == 5) { // filter
                    List<DataParseBean.DpDesBean> dpDesBeans = new ArrayList<>();
                    // Filter entries have variable width: dp id, length, then that many bytes to
                    // compare against. An underflow here reaches the outer catch.
                    ByteBuffer filterDesBuffer = ByteBuffer.wrap(desTemp);
                    while (filterDesBuffer.remaining() > 0) {
                        DataParseBean.DpDesBean temp = new DataParseBean.DpDesBean();
                        temp.dpId = filterDesBuffer.get() & 0xff;
                        temp.length = filterDesBuffer.get() & 0xff;
                        byte[] filterValue = new byte[temp.length];
                        filterDesBuffer.get(filterValue);
                        temp.filterValue = filterValue;
                        dpDesBeans.add(temp);
                    }
                    dataParseBean.updateDpDesBeanFilter(dpDesBeans);
                    continue;
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            log(tag,"[parse1][ERROR] parse describe exception " + e.getMessage());
        }
        log(tag,"[parse1][des] pid = " + dataParseBean.pid);
        log(tag,"[parse1][des] timeDpId = " + dataParseBean.timeDpId);
        log(tag,"[parse1][des] uuid = " + dataParseBean.uuid);
        log(tag,"[parse1][des] otaDes = " + dataParseBean.otaDes);
        log(tag,"[parse1][des] dpDesList \n" + dataParseBean.dpDesList);


        byte[] dataRead = ByteUtils2.copyRange(data, 8 + totalDesLength, data.length);
        log(tag,"[parse1][data] data.length  " + dataRead.length);
        // Any byte after the descriptor makes this method return null, so combined
        // descriptor-plus-data packets have to go through parseWithData.
        if (dataRead.length > 0) { //描述之后还携带dp数据
            return null;
        }

        return dataParseBean;
    }

    /**
     * 解析dp数据
     */
    public static List<DataParseBean.BatchDps> parseDataPoints(String tag, byte[] dataRead, int timeDpId, List<DataParseBean.DpDesBean> dpDesBeans) {
        // The caller passes only the row bytes here, without a header. Empty input is rejected.
        if (dataRead.length == 0){
            return null;
        }

        log(tag,"[parse1][data] data.length  " + dataRead.length);
        try {
            // dpDesBeans supplies the column layout, the form that tags 1 and 5 produce, and
            // timeDpId marks which column holds the row time.
            ByteBuffer dpBuffer = ByteBuffer.wrap(dataRead);

            List<DataParseBean.DpDesBean> tempDpDesBeans = dpDesBeans;

            if (tempDpDesBeans == null) { //描述数据异常
                return null;
            }

            if (tempDpDesBeans.size() == 0) { //描述数据异常
                return null;
            }

            // Each row uses the sum of all column widths, e.g. widths 1, 4 and 4 make 9-byte rows,
            // so 18 bytes give two rows. A trailing partial row underflows.
            int dpDesCount = tempDpDesBeans.size();
            List<DataParseBean.BatchDps> list = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            while (dpBuffer.remaining() > 0) { //行遍历
                {
                    DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                    Map<String, Object> dpMap = new HashMap<>();
                    for (int i = 0; i < dpDesCount; i++) { //列遍历

                        // A zero-width column consumes no bytes, so if every column were zero the
                        // row loop could never advance; any zero width rejects the whole input.
                        if (tempDpDesBeans.get(i).length == 0) {//也要处理数据描述出错
                            return null;
                        }

                        byte[] temp = new byte[tempDpDesBeans.get(i).length];
                        // The bytes are consumed before any filter or type check, so skipped or
                        // unknown columns still keep later columns aligned.
                        dpBuffer.get(temp); //存在数组越界的情况?
                        int dpId = tempDpDesBeans.get(i).dpId;
                        int type = tempDpDesBeans.get(i).type;


                        // When the column bytes equal the filter bytes exactly, the column is left
                        // out of the row. If it is the timestamp column, the row then falls back
                        // to the current time.
                        if (tempDpDesBeans.get(i).filterValue != null) {
                            if (Arrays.equals(temp, tempDpDesBeans.get(i).filterValue)) { //不放入结果
                                continue;
                            }
                        }

                        {
                            // The timestamp column is matched before its type is looked at, so it
                            // sets the row time and never appears in the dps map.
                            if (timeDpId == dpId) {
                                String timeStr = parseTimestamp(temp);
                                batchDps.setDpsTime(timeStr);
                                continue;
                            }

                            // Types 0 and 4 are both stored as hex strings of the raw bytes.
                            if (type == 0) {//二进制
                                dpMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(temp));
                                continue;
                            }
                            if (type == 1) {//布尔
                                // Only the first byte counts; any non-zero byte means true.
                                dpMap.put(String.valueOf(dpId), temp[0] != 0x00);
                                continue;
                            }
                            if (type == 2) {//32位整型
                                // Widths other than 4 depend on ByteUtils.bytesToIntBigEndian's handling.
                                dpMap.put(String.valueOf(dpId), ByteUtils.bytesToIntBigEndian(temp));
                                continue;
                            }
                            if (type == 3) { //字符串
                                dpMap.put(String.valueOf(dpId), ByteUtils.decodeUtf8(temp));
                                continue;
                            }
                            if (type == 4) {//枚举
                                dpMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(temp));
                                continue;
                            }
                            if (type == 7) {//char
                                // Reads a big-endian 2-byte char. A width below 2 throws
                                // BufferUnderflowException, which the outer catch turns into a
                                // null result; extra bytes are ignored.
                                dpMap.put(String.valueOf(dpId), ByteBuffer.wrap(temp).getChar());
                                continue;
                            }
                            if (type == 8) { //0-255
                                // Only the first byte of the column is used.
                                dpMap.put(String.valueOf(dpId), ByteUtils2.unsignedByte(temp[0]));
                                continue;
                            }
                            if (type == 9) {//有符号16位
                                // Big-endian signed short taken from the first two bytes. Types
                                // with no branch, such as 5, 6 or above 10, fall through: their
                                // bytes are consumed and their values dropped.
                                dpMap.put(String.valueOf(dpId), ByteBuffer.wrap(temp).getShort());
                                continue;
                            }
                            if (type == 10) {//无符号16位
                                dpMap.put(String.valueOf(dpId), ByteUtils2.unsignedShort(ByteBuffer.wrap(temp).getShort()));
                                continue;
                            }
                        }
                    }

                    // Keys are decimal dp ids, e.g. {"1":true,"2":25}.
                    String dpsJson = JSON.toJSONString(dpMap);

                    // A row with no kept values is dropped completely, even when it carried a
                    // timestamp.
                    if (!TextUtils.equals(dpsJson, "{}")) {
                        if (TextUtils.isEmpty(batchDps.getDpsTime())) {
                            batchDps.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                            log(tag,"[parse1][data] fill time= " + String.valueOf(System.currentTimeMillis() / 1000));
                        }
                        batchDps.setDps(dpsJson);
                        list.add(batchDps);
                    }
                    builder.append("[parse1][data] dps = " + dpsJson + "\n");
                }
            }

            log(tag,builder.toString());
            return list;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            log(tag,"[parse1][ERROR] parse data exception " + e.getMessage());
        }
        return null;
    }



    /**
     * Applies the same header and descriptor rules as parseDescribe, then decodes the trailing
     * bytes as rows using the layout and timeDpId it has just parsed. It returns the bean even
     * when there are no rows.
     */
    public static DataParseBean parseWithData(String tag,byte[] data){
        if (data.length <= 8) { //描述头不全
            return null;
        }
        DataParseBean dataParseBean = new DataParseBean();
        //检查 [0][1][2][3]
        boolean isRightHead = (DataParser.toUnsigned(data[0]) == 0xAA && DataParser.toUnsigned(data[1]) == 0xBB && DataParser.toUnsigned(data[2]) == 0xCC && DataParser.toUnsigned(data[3]) == 0xDD);
        if (!isRightHead) { //协议头不正确
            return null;
        }

        //数据描述总长度  [4 5 6 7]
        int totalDesLength = (DataParser.toUnsigned(data[4]) | (DataParser.toUnsigned(data[5]) << 8) | (DataParser.toUnsigned(data[6]) << 16) | (DataParser.toUnsigned(data[7]) << 24));
        if (totalDesLength <= 0 || totalDesLength > data.length - 8) {
            return null;
        }

        byte[] des = ByteUtils2.copyLength(data, 8, totalDesLength);
        if (des.length != totalDesLength) { //实际数据和数据描述总长不一致
            return null;
        }

        ByteBuffer desBuffer = ByteBuffer.wrap(des);

        try {
            while (desBuffer.remaining() > 0) {
                int tags = desBuffer.get() & 0xFF;
                int length = desBuffer.get() & 0xFF;
                byte[] desTemp = new byte[length];
                desBuffer.get(desTemp);

                if (tags == 0) {//产品id
                    String pid = ByteUtils.decodeUtf8(desTemp);
                    dataParseBean.pid = pid;
                    continue;
                }
                if (tags == 1) {//数据点配置
                    List<DataParseBean.DpDesBean> dpDesBeans = new ArrayList<>(length / 3);
                    int index = 0;
                    while ((index + 2) < length) {
                        DataParseBean.DpDesBean temp = new DataParseBean.DpDesBean();
                        temp.dpId = desTemp[index] & 0xff;
                        temp.type = desTemp[index + 1] & 0xff;
                        temp.length = desTemp[index + 2] & 0xff;
                        index += 3;
                        dpDesBeans.add(temp);
                    }
                    dataParseBean.updateDpDesBean(dpDesBeans);
                    continue;
                }
                if (tags == 2) {//时间戳id
                    if (desTemp.length > 0) {
                        int timeDp = desTemp[0] & 0xff;
                        dataParseBean.timeDpId = timeDp;
                    }
                    continue;
                }
                if (tags == 3) {//uuid
                    String uuid = ByteUtils.decodeUtf8(desTemp);
                    dataParseBean.uuid = uuid;
                    continue;
                }
                if (tags == 4) { //OTA
                    String otaDes = ByteUtils.decodeUtf8(desTemp);
                    dataParseBean.otaDes = otaDes;
                    continue;
                }
                if (tags == 5) { // filter
                    List<DataParseBean.DpDesBean> dpDesBeans = new ArrayList<>();
                    ByteBuffer filterDesBuffer = ByteBuffer.wrap(desTemp);
                    while (filterDesBuffer.remaining() > 0) {
                        DataParseBean.DpDesBean temp = new DataParseBean.DpDesBean();
                        temp.dpId = filterDesBuffer.get() & 0xff;
                        temp.length = filterDesBuffer.get() & 0xff;
                        byte[] filterValue = new byte[temp.length];
                        filterDesBuffer.get(filterValue);
                        temp.filterValue = filterValue;
                        dpDesBeans.add(temp);
                    }
                    dataParseBean.updateDpDesBeanFilter(dpDesBeans);
                    continue;
                }
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            log(tag,"[parse][ERROR] parse describe exception " + e.getMessage());
        }
        log(tag,"[parse][des] pid = " + dataParseBean.pid);
        log(tag,"[parse][des] timeDpId = " + dataParseBean.timeDpId);
        log(tag,"[parse][des] uuid = " + dataParseBean.uuid);
        log(tag,"[parse][des] otaDes = " + dataParseBean.otaDes);

        log(tag,"[parse][des] dpDesList \n" + dataParseBean.dpDesList);

        // When no bytes follow the descriptor, the row loop never runs and batchDps becomes an
        // empty list.
        byte[] dataRead = ByteUtils2.copyRange(data, 8 + totalDesLength, data.length);
        log(tag,"[parse][data] data.length  " + dataRead.length);


        try {
            ByteBuffer dpBuffer = ByteBuffer.wrap(dataRead);

            List<DataParseBean.DpDesBean> tempDpDesBeans = dataParseBean.dpDesList;

            // Unlike parseDataPoints, a missing or empty layout still returns the descriptor
            // fields; batchDps is simply not assigned.
            if (tempDpDesBeans == null) {
                return dataParseBean;
            }

            if (tempDpDesBeans.size() == 0) { //描述数据异常
                return dataParseBean;
            }

            int dpDesCount = tempDpDesBeans.size();
            List<DataParseBean.BatchDps> list = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            while (dpBuffer.remaining() > 0) { //行遍历
                DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                Map<String, Object> dpMap = new HashMap<>();
                for (int i = 0; i < dpDesCount; i++) { //列遍历

                    // A zero-width column returns null here, which also discards the descriptor
                    // fields already parsed.
                    if (tempDpDesBeans.get(i).length == 0) {//也要处理数据描述出错
                        return null;
                    }

                    byte[] temp = new byte[tempDpDesBeans.get(i).length];
                    dpBuffer.get(temp); //存在数组越界的情况?
                    int dpId = tempDpDesBeans.get(i).dpId;
                    int type = tempDpDesBeans.get(i).type;


                    if (tempDpDesBeans.get(i).filterValue != null) {
                        if (Arrays.equals(temp, tempDpDesBeans.get(i).filterValue)) { //不放入结果
                            continue;
                        }
                    }

                    if (dataParseBean.timeDpId == dpId) {
                        String timeStr = parseTimestamp(temp);
                        batchDps.setDpsTime(timeStr);
                        continue;
                    }

                    if (type == 0) {//二进制
                        dpMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(temp));
                        continue;
                    }
                    if (type == 1) {//布尔
                        dpMap.put(String.valueOf(dpId), temp[0] != 0x00);
                        continue;
                    }
                    if (type == 2) {//32位整型
                        dpMap.put(String.valueOf(dpId), ByteUtils.bytesToIntBigEndian(temp));
                        continue;
                    }
                    if (type == 3) { //字符串
                        dpMap.put(String.valueOf(dpId), ByteUtils.decodeUtf8(temp));
                        continue;
                    }
                    if (type == 4) {//枚举
                        dpMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(temp));
                        continue;
                    }
                    if (type == 7) {//char
                        dpMap.put(String.valueOf(dpId), ByteBuffer.wrap(temp).getChar());
                        continue;
                    }
                    if (type == 8) { //0-255
                        dpMap.put(String.valueOf(dpId), ByteUtils2.unsignedByte(temp[0]));
                        continue;
                    }
                    if (type == 9) {//有符号16位
                        dpMap.put(String.valueOf(dpId), ByteBuffer.wrap(temp).getShort());
                        continue;
                    }
                    if (type == 10) {//无符号16位
                        dpMap.put(String.valueOf(dpId), ByteUtils2.unsignedShort(ByteBuffer.wrap(temp).getShort()));
                        continue;
                    }
                }

                String dpsJson = JSON.toJSONString(dpMap);

                if (!TextUtils.equals(dpsJson, "{}")) {
                    if (TextUtils.isEmpty(batchDps.getDpsTime())) {
                        batchDps.setDpsTime(String.valueOf(System.currentTimeMillis() / 1000));
                        log(tag,"[parse][data] fill time= " + String.valueOf(System.currentTimeMillis() / 1000));
                    }
                    batchDps.setDps(dpsJson);
                    list.add(batchDps);
                }
                builder.append("[parse][data] dps = " + dpsJson + "\n");
            }
            // Assigned only after every row decodes; on underflow the assignment is skipped but
            // the bean is still returned.
            dataParseBean.batchDps = list;

            log(tag,builder.toString());
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            log(tag,"[parse][ERROR] parse data exception " + e.getMessage());
        }

        return dataParseBean;
    }

    public static String parseTimestamp(byte[] data) {

        // Only a 4-byte value is decoded; any other width gives the current time in seconds.
        if (data.length == 4) {
            // Read with data[3] as the most significant byte, the 32 bits hold year-2018 in 6
            // bits, then month in 4, day in 5, hour in 5, minute in 6 and second in 6. The masks
            // after each shift strip the sign extension of signed bytes, e.g. data[0] = 0x8F gives
            // second 0x8F & 0x3F = 15 and (data[0] >> 6) & 3 = 2 as the minute's low bits.
            int year = (((data[3] >> 2) & 0x3f) + 2018);
            int month = (((data[3] & 0x03) << 2) | ((data[2] >> 6) & 0x03));
            int day = (((data[2] >> 1) & 0x1f));
            int hour = (((data[2] & 0x01) << 4) | ((data[1] >> 4) & 0x0f));
            int minute = (((data[1] & 0x0f) << 2) | ((data[0] >> 6) & 0x03));
            int second = ((data[0] & 0x3f));
            // Calendar.getInstance uses the default time zone, so the same bytes give different
            // epoch seconds in different zones. Out-of-range fields such as month 0 are not
            // checked; the default lenient Calendar rolls them into adjacent units.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // Calendar months count from 0.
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


    public static void log(String tag, String log) {
        // Every parser log line goes to the BleLogger channel under the caller's tag.
        BleLogger.INSTANCE.logChannel(tag, log);
    }


}
