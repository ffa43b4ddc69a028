/*
 * Turns binary payloads from a Bluetooth device into DataParseBean objects holding a descriptor
 * and timestamped data-point records serialised as JSON strings. The framed format starts with the
 * sync bytes AA BB CC DD and a 4-byte little-endian descriptor length, followed by a
 * type/length/value descriptor. After the descriptor come fixed-size records laid out in DP-list
 * order. parseDescribe reads only the descriptor, parseBatchDps reads records against a DP list
 * the caller already holds, and parseData does both in one pass. parseBigData reads a separate
 * block format whose entries describe themselves; parseDpDatas checks each entry against the
 * device schema. No state is shared between calls.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and the only field is a constant, so each call works solely on its
 * arguments and the beans it creates.
 */
public class DpDataParser {

    /**
     * Constant passed as the first argument of each L.d call in parseBigData and parseDpDatas.
     */
    public static final String TAG = "tyble_DpDataParser";

    /**
     * 0-3 data start tag AABB CCDD
     * 4-7 data length
     * des 数据: [type | length | value] [type | length | value] ...
     * 0x00 Product ID
     * 0x01 DP list information，每 3 个字节依次是 dp_id，dp_type，length
     * 0x02 Time DPID
     * 0x03 Module UUID
     * 0x04 OTA Description
     * 0x05 filter list，每项是 dp_id + length + value
     */
    public static DataParseBean parseDescribe(final String deviceId, byte[] msg) {
        // Returns null when the header is short or wrong, when the declared length is not positive
        // or does not match the bytes cut out, or when any bytes follow the descriptor. A
        // malformed entry inside the descriptor does not cause null: the fields read before it are
        // kept.
        DataParseBean dataParseBean = new DataParseBean();

        // At least one byte beyond the 8-byte header is required, because a descriptor must be
        // present.
        if (msg.length <= 8) {
            return null;
        }
        //校验同步头
        boolean checkResult = toUnsigned(msg[0]) == 0xAA
                && toUnsigned(msg[1]) == 0xBB
                && toUnsigned(msg[2]) == 0xCC
                && toUnsigned(msg[3]) == 0xDD;
        if (!checkResult) {
            return null;
        }
        // Little-endian: header bytes 0A 00 00 00 give 10. If byte 7 is 0x80 or higher the shift
        // sets the sign bit, the int becomes negative, and the check below rejects it.
        int desLength = toUnsigned(msg[4]) | (toUnsigned(msg[5])) << 8 | (toUnsigned(msg[6])) << 16 | (toUnsigned(msg[7])) << 24;
        if (desLength <= 0) {
            return null;
        }
        // This comparison rejects a declared length that the bytes returned by subBytes do not
        // match, so later reads never run past the descriptor into the data section.
        byte[] desData = ByteUtil.subBytes(msg, 8, desLength);
        if (desData.length != desLength) {
            return null;
        }

        // 根据长度截取 des 数据后，解析 des 数据内容
        ByteBuffer desBuffer = ByteBuffer.wrap(desData);
        // A BufferUnderflowException from any read inside the loop ends descriptor parsing early.
        // Fields already stored on the bean remain in the result.
        try {
            while (desBuffer.remaining() > 0) {
                int type = desBuffer.get() & 0xff;      //第一个字节  Byte
                int length = desBuffer.get() & 0xff;    //第二个字节  Byte
                // The length byte caps each value at 255 bytes. If fewer bytes remain,
                // get(desValue) throws and the loop ends through the catch.
                byte[] desValue = new byte[length];
                desBuffer.get(desValue);
                switch (type) {
                    case 0: {
                        String pid = AsciiCodec.decode(desValue);
                        dataParseBean.pid = pid;
                    }
                    break;
                    case 1: {
                        List<DataParseBean.DpDesBean> dpDesList = new ArrayList<>(length / 3);
                        // Entries are read as dp_id, dp_type, length triples. Any trailing one or
                        // two bytes are ignored: with a length of 7, triples start at i = 0 and i
                        // = 3, and i = 6 fails because 8 < 7 is false.
                        for (int i = 0; i + 2 < length; i += 3) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = desValue[i] & 0xff;
                            dpDesBean.type = desValue[i + 1] & 0xff;
                            dpDesBean.length = desValue[i + 2] & 0xff;
                            dpDesList.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBean(dpDesList);
                    }
                    break;
                    case 2: {
                        // An empty value leaves timeDpId at whatever value the bean already had.
                        if (length > 0) {
                            dataParseBean.timeDpId = desValue[0] & 0xff;
                        }
                    }
                    break;
                    case 3: {
                        String uuid = AsciiCodec.decode(desValue);
                        dataParseBean.uuid = uuid;
                    }
                    break;
                    case 4: {
                        String otaDes = AsciiCodec.decode(desValue);
                        dataParseBean.otaDes = otaDes;
                    }
                    break;
                    case 5: {
                        List<DataParseBean.DpDesBean> dpDesList = new ArrayList<>();
                        // The filter value holds its own dp_id, length, value items. An underflow
                        // here also reaches the outer catch and ends the whole descriptor parse.
                        ByteBuffer desFilterBuffer = ByteBuffer.wrap(desValue);
                        while (desFilterBuffer.remaining() > 0) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = desFilterBuffer.get() & 0xff;
                            dpDesBean.length = desFilterBuffer.get() & 0xff;
                            byte[] filterValue = new byte[dpDesBean.length];
                            desFilterBuffer.get(filterValue);
                            dpDesBean.filterValue = filterValue;
                            dpDesList.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBeanFilter(dpDesList);
                    }
                    break;
                    // Unknown types are skipped safely, because their value bytes were already
                    // consumed above.
                    default:
                        break;
                }
            }
        } catch (BufferUnderflowException exception) {
            // The exception is logged rather than rethrown, so the method still goes on to check
            // the data section.
            exception.printStackTrace();
            logInfo(deviceId, "[parse1][ERROR] parse describe exception " + exception.getMessage());
        }

        logInfo(deviceId, "[parse1][des] pid = " + dataParseBean.pid);
        logInfo(deviceId, "[parse1][des] timeDpId = " + dataParseBean.timeDpId);
        logInfo(deviceId, "[parse1][des] uuid = " + dataParseBean.uuid);
        logInfo(deviceId, "[parse1][des] otaDes = " + dataParseBean.otaDes);
        logInfo(deviceId, "[parse1][des] dpDesList \n" + dataParseBean.dpDesList);


        // Everything after the 8-byte header plus the descriptor counts as data.
        byte[] dataSectionRes = ByteUtil.copyRange(msg, 8 + desLength, msg.length);
        logInfo(deviceId, "[parse1][data] data.length  " + dataSectionRes.length);
        // This method accepts only descriptor-only messages. Any trailing data bytes make the
        // whole result null, even when the descriptor parsed fully.
        if (dataSectionRes.length > 0) {
            return null;
        }

        return dataParseBean;
    }

    /**
     * batch
     */
    public static List<DataParseBean.BatchDps> parseBatchDps(final String deviceId, byte[] msg, int batchDpTid, List<DataParseBean.DpDesBean> dpDesBeanList) {
        // Stays null, and null is returned, when msg is empty or dpDesBeanList is null or empty.
        // It is also null when a DP entry declares length 0, or when the data ends partway through
        // a record.
        List<DataParseBean.BatchDps> batchDps = null;

        if (msg.length == 0) {
            return batchDps;
        }

        logInfo(deviceId, "[parse1][data] data.length  " + msg.length);

        try {
            ByteBuffer dataBuffer = ByteBuffer.wrap(msg);

            if (dpDesBeanList != null) {
                if (dpDesBeanList.size() == 0) {
                    return batchDps;
                }
                int desSize = dpDesBeanList.size();
                batchDps = new ArrayList<>();
                StringBuilder builder = new StringBuilder();
                // Each pass reads one record, made of one value per DP entry in list order.
                // Example: entries (dp 1, bool, len 1) and (dp 2, value, len 4) give 5-byte
                // records, so 10 bytes yield two records. Eleven bytes would underflow on the
                // third record and the method would return null.
                while (dataBuffer.remaining() > 0) {
                    DataParseBean.BatchDps batchDpBean = new DataParseBean.BatchDps();
                    Map<String, Object> dpsMap = new HashMap<String, Object>();
                    for (int i = 0; i < desSize; i++) {
                        int dpLength = dpDesBeanList.get(i).length;
                        // A zero-length entry cannot advance the buffer, so the whole batch is
                        // rejected. Records already collected are discarded too.
                        if (dpLength == 0) {
                            return null;
                        }
                        byte[] dpValue = new byte[dpDesBeanList.get(i).length];
                        // Throws BufferUnderflowException when the data stops partway through a
                        // value. The catch then returns null.
                        dataBuffer.get(dpValue);

                        int dpId = dpDesBeanList.get(i).dpId;
                        int type = dpDesBeanList.get(i).type;
                        if (dpDesBeanList.get(i).filterValue != null) {
                            //不保存filter里面的dp值
                            if (Arrays.equals(dpValue, dpDesBeanList.get(i).filterValue)) {
                                // A value equal to its filter is left out, but its bytes are
                                // already consumed, so the following entries stay aligned.
                                continue;
                            }
                        }
                        // The timestamp DP, chosen by the batchDpTid argument, sets the record
                        // time and is never put into the dps map.
                        if (batchDpTid == dpId) {
                            batchDpBean.setDpsTime(parseTimestamp(dpValue));
                        } else if (type == 0) {
                            // RAW
                            dpsMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(dpValue));
                        } else if (type == 1) {
                            // BOOL
                            dpsMap.put(String.valueOf(dpId), dpValue[0] != 0);
                        } else if (type == 2) {
                            // VALUE
                            int value = (int) ByteUtil2.readUnsignedInt(dpValue, 0, dpValue.length);
                            // The value's length comes from the DP list, and that length is passed
                            // as the byte count to read.
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 3) {
                            // STRING
                            dpsMap.put(String.valueOf(dpId), AsciiCodec.decode(dpValue));
                        } else if (type == 4) {
                            // ENUM
                            dpsMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(dpValue));
                        } else if (type == 7) {
                            //short
                            char value = ByteBuffer.wrap(dpValue).getChar();
                            // ByteBuffer is big-endian by default, so getChar reads the first two
                            // bytes as an unsigned 16-bit value. Fewer than two bytes throws
                            // BufferUnderflowException, and the method returns null.
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 8) {
                            //byte
                            int value = ByteUtil.byteToInt(dpValue[0]);
                            // Only the first byte is used, whatever length the DP list declares.
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 9) {
                            //short
                            short value = ByteBuffer.wrap(dpValue).getShort();
                            // Signed big-endian 16-bit: bytes FF FE give -2.
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 10) {
                            //short
                            int value = ByteUtil.shortToUnsigned(ByteBuffer.wrap(dpValue).getShort());
                            // Same two bytes as type 9, passed through ByteUtil.shortToUnsigned.
                            dpsMap.put(String.valueOf(dpId), value);
                        }
                    }
                    // Types 5, 6 and any above 10 match no branch, so their bytes are consumed but
                    // nothing is stored for them.
                    String dps = JSON.toJSONString(dpsMap);
                    // A record whose entries were all filtered out, or that held only the
                    // timestamp DP, serialises to "{}" and is dropped.
                    if (!TextUtils.equals(dps, "{}")) {
                        if (TextUtils.isEmpty(batchDpBean.getDpsTime())) {
                            // A record without a timestamp DP gets the current time in epoch
                            // seconds.
                            batchDpBean.setDpsTime(String.valueOf((System.currentTimeMillis() / 1000)));
                            logInfo(deviceId, "[parse1][data] fill time= " + String.valueOf((System.currentTimeMillis() / 1000)));
                        }
                        batchDpBean.setDps(dps);
                        batchDps.add(batchDpBean);
                    }
                    builder.append("[parse1][data] dps = " + dps + "\n");
                }

                logInfo(deviceId, builder.toString());
            }

        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            logInfo(deviceId, "[parse1][ERROR] parse data exception " + exception.getMessage());
            return null;
        }
        return batchDps;
    }

    /**
     * 0-3 data start tag AABB CCDD
     * 4-7 data length
     * des 数据: [type | length | value] [type | length | value] ...
     * 0x00 Product ID
     * 0x01 DP list information，每 3 个字节依次是 dp_id，dp_type，length
     * 0x02 Time DPID
     * 0x03 Module UUID
     * 0x04 OTA Description
     * 0x05 filter list，每项是 dp_id + length + value
     * des 数据之后是按 DP list 顺序排列的 dp 数据
     */
    public static DataParseBean parseData(final String deviceId, byte[] msg) {
        // Combines parseDescribe and parseBatchDps, with two differences. The timestamp DP id
        // comes from the descriptor, and trailing data is parsed instead of rejected. Returns null
        // only on a header error or on a zero-length DP entry. Descriptor or data underflows still
        // return the bean.
        DataParseBean dataParseBean = new DataParseBean();

        if (msg.length <= 8) {
            return null;
        }
        //校验同步头
        boolean checkResult = toUnsigned(msg[0]) == 0xAA
                && toUnsigned(msg[1]) == 0xBB
                && toUnsigned(msg[2]) == 0xCC
                && toUnsigned(msg[3]) == 0xDD;
        if (!checkResult) {
            return null;
        }

        // Same little-endian length as in parseDescribe. A high bit in byte 7 makes the value
        // negative, and it is rejected.
        int desLength = toUnsigned(msg[4]) | (toUnsigned(msg[5])) << 8 | (toUnsigned(msg[6])) << 16 | (toUnsigned(msg[7])) << 24;

        if (desLength <= 0) {
            return null;
        }

        byte[] desData = ByteUtil.subBytes(msg, 8, desLength);
        if (desData.length != desLength) {
            return null;
        }

        // 根据长度截取 des 数据后，解析 des 数据内容
        ByteBuffer desBuffer = ByteBuffer.wrap(desData);
        try {
            while (desBuffer.remaining() > 0) {
                int type = desBuffer.get() & 0xff;      //第一个字节  Byte
                int length = desBuffer.get() & 0xff;    //第二个字节  Byte
                byte[] desValue = new byte[length];
                // Throws when a value is longer than the bytes left. The catch below keeps the
                // fields parsed so far.
                desBuffer.get(desValue);
                switch (type) {
                    case 0: {
                        String pid = AsciiCodec.decode(desValue);
                        dataParseBean.pid = pid;
                    }
                    break;
                    case 1: {
                        List<DataParseBean.DpDesBean> dpDesList = new ArrayList<>(length / 3);
                        for (int i = 0; i + 2 < length; i += 3) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = desValue[i] & 0xff;
                            dpDesBean.type = desValue[i + 1] & 0xff;
                            dpDesBean.length = desValue[i + 2] & 0xff;
                            dpDesList.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBean(dpDesList);
                    }
                    break;
                    case 2: {
                        if (length > 0) {
                            dataParseBean.timeDpId = desValue[0] & 0xff;
                        }
                    }
                    break;
                    case 3: {
                        String uuid = AsciiCodec.decode(desValue);
                        dataParseBean.uuid = uuid;
                    }
                    break;
                    case 4: {
                        String otaDes = AsciiCodec.decode(desValue);
                        dataParseBean.otaDes = otaDes;
                    }
                    break;
                    case 5: {
                        List<DataParseBean.DpDesBean> dpDesList = new ArrayList<>();
                        ByteBuffer desFilterBuffer = ByteBuffer.wrap(desValue);
                        while (desFilterBuffer.remaining() > 0) {
                            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
                            dpDesBean.dpId = desFilterBuffer.get() & 0xff;
                            dpDesBean.length = desFilterBuffer.get() & 0xff;
                            byte[] filterValue = new byte[dpDesBean.length];
                            desFilterBuffer.get(filterValue);
                            dpDesBean.filterValue = filterValue;
                            dpDesList.add(dpDesBean);
                        }
                        dataParseBean.updateDpDesBeanFilter(dpDesList);
                    }
                    break;
                    default:
                        break;
                }
            }
        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            // The data section is still found correctly after this, because its start comes from
            // desLength and not from how far the descriptor loop got.
            logInfo(deviceId, "[parse][ERROR] parse describe exception " + exception.getMessage());
        }

        logInfo(deviceId, "[parse][des] pid = " + dataParseBean.pid);
        logInfo(deviceId, "[parse][des] timeDpId = " + dataParseBean.timeDpId);
        logInfo(deviceId, "[parse][des] uuid = " + dataParseBean.uuid);
        logInfo(deviceId, "[parse][des] otaDes = " + dataParseBean.otaDes);
        logInfo(deviceId, "[parse][des] dpDesList \n" + dataParseBean.dpDesList);


        // An empty data section leaves the record loop below with nothing to read.
        byte[] dataSectionRes = ByteUtil.copyRange(msg, 8 + desLength, msg.length);

        logInfo(deviceId, "[parse][data] data.length  " + dataSectionRes.length);

        try {
            ByteBuffer dataBuffer = ByteBuffer.wrap(dataSectionRes);

            List<DataParseBean.DpDesBean> dpDesBeanList = dataParseBean.dpDesList;
            if (dpDesBeanList != null) {
                // With no DP list there is no record layout, so the bean is returned with its
                // descriptor fields only.
                if (dpDesBeanList.size() == 0) {
                    return dataParseBean;
                }
                int desSize = dpDesBeanList.size();
                List<DataParseBean.BatchDps> batchDps = new ArrayList<>();
                StringBuilder builder = new StringBuilder();
                while (dataBuffer.remaining() > 0) {
                    DataParseBean.BatchDps batchDpBean = new DataParseBean.BatchDps();
                    Map<String, Object> dpsMap = new HashMap<String, Object>();
                    for (int i = 0; i < desSize; i++) {
                        int dpLength = dpDesBeanList.get(i).length;
                        if (dpLength == 0) {
                            // Unlike an underflow, a zero-length entry discards the whole bean,
                            // descriptor included.
                            return null;
                        }
                        byte[] dpValue = new byte[dpDesBeanList.get(i).length];
                        // An underflow here jumps to the catch before batchDps is assigned, so the
                        // bean is returned without records.
                        dataBuffer.get(dpValue);

                        int dpId = dpDesBeanList.get(i).dpId;
                        int type = dpDesBeanList.get(i).type;
                        if (dpDesBeanList.get(i).filterValue != null) {
                            //不保存filter里面的dp值
                            if (Arrays.equals(dpValue, dpDesBeanList.get(i).filterValue)) {
                                continue;
                            }
                        }
                        // Matches the timeDpId read from descriptor type 2 rather than a
                        // caller-supplied id.
                        if (dataParseBean.timeDpId == dpId) {
                            batchDpBean.setDpsTime(parseTimestamp(dpValue));
                        } else if (type == 0) {
                            // RAW
                            dpsMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(dpValue));
                        } else if (type == 1) {
                            // BOOL
                            dpsMap.put(String.valueOf(dpId), dpValue[0] != 0);
                        } else if (type == 2) {
                            // VALUE
                            int value = (int) ByteUtil2.readUnsignedInt(dpValue, 0, dpValue.length);
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 3) {
                            // STRING
                            dpsMap.put(String.valueOf(dpId), AsciiCodec.decode(dpValue));
                        } else if (type == 4) {
                            // ENUM
                            dpsMap.put(String.valueOf(dpId), HexUtil.bytesToHexString(dpValue));
                        } else if (type == 7) {
                            //short
                            char value = ByteBuffer.wrap(dpValue).getChar();
                            // Big-endian unsigned 16-bit value. A value shorter than two bytes
                            // underflows, and the bean comes back without records.
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 8) {
                            //byte
                            int value = ByteUtil.byteToInt(dpValue[0]);
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 9) {
                            //short
                            short value = ByteBuffer.wrap(dpValue).getShort();
                            dpsMap.put(String.valueOf(dpId), value);
                        } else if (type == 10) {
                            //short
                            int value = ByteUtil.shortToUnsigned(ByteBuffer.wrap(dpValue).getShort());
                            dpsMap.put(String.valueOf(dpId), value);
                        }
                    }
                    String dps = JSON.toJSONString(dpsMap);
                    if (!TextUtils.equals(dps, "{}")) {
                        if (TextUtils.isEmpty(batchDpBean.getDpsTime())) {
                            batchDpBean.setDpsTime(String.valueOf((System.currentTimeMillis() / 1000)));
                            logInfo(deviceId, "[parse][data] fill time= " + String.valueOf((System.currentTimeMillis() / 1000)));
                        }
                        batchDpBean.setDps(dps);
                        batchDps.add(batchDpBean);
                    }
                    builder.append("[parse][data] dps = " + dps + "\n");
                }
                // batchDps is assigned only after the data section has been read in full.
                dataParseBean.batchDps = batchDps;
                logInfo(deviceId, builder.toString());
            }

        } catch (BufferUnderflowException exception) {
            exception.printStackTrace();
            logInfo(deviceId, "[parse][ERROR] parse data exception " + exception.getMessage());
        }
        return dataParseBean;
    }

    /**
     * 跳过开头的 0 之后，每个数据块:
     * type(1) = 0x01 | length(2) | timestamp(4) dpsdata(length - 4)
     */
    public static DataParseBean parseBigData(String devId, String sn, byte[] bigData) {
        // The schema is fetched once, up front, and used for every block. Returns null only for
        // null input. Otherwise it returns a bean whose list may be empty.
        if (bigData == null) {
            return null;
        }
        Map<String, SchemaBean> schema = ModuleBusiness.INSTANCE.getDeviceBean(devId).getSchemaMap();
        DataParseBean dataParseBean = new DataParseBean();
        List<DataParseBean.BatchDps> dpsList = new ArrayList<>();
        int cursor = 0;
        int length = bigData.length;
        // Counts leading zero bytes. For input 00 00 01 ... the cursor becomes 2. All-zero input
        // leaves nothing to read, and the list stays empty.
        for (int i = 0; i < length; i++) {
            if (bigData[i] == 0) {
                cursor++;
                continue;
            }
            break;
        }
        ByteBuffer bigDataBuffer = ByteBuffer.wrap(bigData);
        // array() returns the whole backing array, so the hex dump below includes the skipped zero
        // bytes.
        bigDataBuffer.position(cursor);
        L.d(TAG, devId + ":" + sn + ",parseBigDataV4 allBytesBuffer:" + ByteUtil.toHexString(bigDataBuffer.array()));

        while (bigDataBuffer.remaining() > 0) {
            int dataType = bigDataBuffer.get() & 0xff;
            // A non-1 byte is consumed and scanning resumes at the next byte. Stray bytes between
            // blocks are stepped over one at a time.
            if (dataType != 1) {
                L.d(TAG, "parseBigDataV4: check type is false,  data type is not 1");
                logError(sn, "parseBigDataV4: check type is false,  data type is not 1");
                continue;
            }
            // Stops when fewer than two bytes remain for the length field. Blocks already parsed
            // are kept.
            if (bigDataBuffer.remaining() < 2) {
                break;
            }
            // Big-endian unsigned length. Example: 01 00 09 followed by 4 timestamp bytes and the
            // 5 bytes 01 01 00 01 01 gives blockLen 9. That one DP entry is dp 1, bool, length 1,
            // value true.
            int blockLen = bigDataBuffer.getShort() & 0xffff;
            // A truncated final block ends parsing without consuming it.
            if (bigDataBuffer.remaining() < blockLen) {
                break;
            }
            byte[] block = new byte[blockLen];
            bigDataBuffer.get(block);

            // A block of 4 bytes or fewer holds at most a timestamp with no DP data, so it is
            // consumed but yields no record.
            if (blockLen > 4) {
                DataParseBean.BatchDps batchDps = new DataParseBean.BatchDps();
                ByteBuffer byteBuffer = ByteBuffer.wrap(block);
                //首先解析时间戳
                byte[] timeBytes = new byte[4];
                byteBuffer.get(timeBytes);
                // The time comes from the first 4 bytes via ByteUtil.bytesToUnsignedInt, not
                // through parseTimestamp.
                batchDps.setDpsTime(String.valueOf(ByteUtil.bytesToUnsignedInt(timeBytes)));

                byte[] dpBytes = new byte[blockLen - 4];
                byteBuffer.get(dpBytes);
                // The remaining blockLen - 4 bytes are decoded and validated against the schema
                // fetched above.
                String dps = parseDpDatas(sn, schema, dpBytes);
                if (!TextUtils.isEmpty(dps)) {
                    batchDps.setDps(dps);
                    dpsList.add(batchDps);
                }
            }
        }
        dataParseBean.batchDps = dpsList;
        return dataParseBean;
    }

    /*
     * dpid(1) type(1) len(2) dpvalue(len) ...
     * 解析dpdatas
     */
    public static String parseDpDatas(String sn, Map<String, SchemaBean> schema, byte[] dpData) {
        // Reads dp_id(1), type(1), big-endian length(2) and value entries, and returns the
        // accepted values as a JSON object string. Parsing stops at the first truncated header or
        // value, keeping the entries already accepted.
        ByteBuffer byteBuffer = ByteBuffer.wrap(dpData);
        Map<String, Object> dpsMap = new HashMap<String, Object>();
        while (byteBuffer.remaining() > 0) {
            //读取dpid,type,len和dpvalue
            if (byteBuffer.remaining() < 4) {
                break;
            }
            DataParseBean.DpDesBean dpDesBean = new DataParseBean.DpDesBean();
            dpDesBean.dpId = byteBuffer.get() & 0xff;
            dpDesBean.type = byteBuffer.get() & 0xff;
            dpDesBean.length = byteBuffer.getShort() & 0xffff;
            // A declared length larger than the bytes left ends parsing, and this entry is not
            // consumed.
            if (byteBuffer.remaining() < dpDesBean.length) {
                break;
            }
            byte[] dpValue = new byte[dpDesBean.length];
            byteBuffer.get(dpValue);
            SchemaBean schemaBean = schema.get(String.valueOf(dpDesBean.dpId));
            // A DP id absent from the schema is skipped. Its value bytes were already read, so the
            // next entry stays aligned.
            if (schemaBean == null) {
                L.d(TAG, "parseDpDatas: checkResult is false, dpId not contain: schemaBean is null");
                logError(sn, "parseDpDatas: checkResult is false, dpId not contain: schemaBean is null");
                continue;
            }
            // Only types 0 to 4 set a value. For any other type, null is passed to the validator.
            Object value = null;
            if (dpDesBean.type == 0) {
                // RAW
                value = HexUtil.bytesToHexString(dpValue);
            } else if (dpDesBean.type == 1) {
                // BOOL
                value = dpValue.length > 0 && dpValue[0] != 0;
            } else if (dpDesBean.type == 2) {
                // VALUE
                value = (int) ByteUtil2.readUnsignedInt(dpValue, 0, dpValue.length);
            } else if (dpDesBean.type == 3) {
                // STRING
                value = AsciiCodec.decode(dpValue);
            } else if (dpDesBean.type == 4) {
                // ENUM
                value = HexUtil.bytesToHexString(dpValue);
            }
            // Only values that DpSchemaValidator.isValidValue accepts are stored. Rejected ones
            // are logged with the device serial.
            boolean valid = DpSchemaValidator.isValidValue(schemaBean, String.valueOf(dpDesBean.dpId), value);
            if (valid) {
                // A DP id that appears twice in one block keeps its later accepted value, because
                // the map key is overwritten.
                dpsMap.put(String.valueOf(dpDesBean.dpId), value);
            } else {
                L.d(TAG, "parseDpDatas: dpId not valid,dpId:" + dpDesBean.dpId + ",dpValue:" + value);
                logError(sn, "parseDpDatas: dpId not valid,dpId:" + dpDesBean.dpId + ",dpValue:" + value);
            }
        }
        // Returns "{}" when no entry was accepted, rather than null.
        String dps = JSON.toJSONString(dpsMap);
        return dps;
    }

    /**
     * Widens a byte without sign extension: (byte) 0xAA, which is -86, becomes 170.
     */
    public static int toUnsigned(byte a) {
        return a & 0xff;
    }

    /**
     * 4 字节压缩时间，从高位起: 年(6 位，从 2018 起) 月(4) 日(5) 时(5) 分(6) 秒(6)
     * 长度不是 4 时返回当前时间
     */
    public static String parseTimestamp(byte[] msg) {
        // Only a 4-byte value is decoded. Byte 3 holds the highest bits, so the packed word is
        // little-endian. Example: 5E DB 62 19 gives year 2018 + 6 = 2024, month 5, day 17, hour
        // 13, minute 45, second 30.
        if (msg.length == 4) {
            // Right-shifting a negative byte sign-extends it, so each field is masked after the
            // shift. For byte 0xDB, which is -37, the shift >> 4 gives -3, and & 0x0F gives 13.
            int year = 2018 + ((msg[3] >> 2) & 0x3F);
            int month = ((msg[3] & 0x03) << 2 | (msg[2] >> 6 & 0x03));
            int day = (msg[2] >> 1) & 0x1F;
            int hour = ((msg[2] & 0x01) << 4 | (msg[1] >> 4 & 0x0F));
            int minute = ((msg[1] & 0x0F) << 2 | (msg[0] >> 6 & 0x03));
            int second = msg[0] & 0x3F;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            //在 Java 中，一般 0 代表第 1 月，依此类推
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            // Calendar.getInstance uses the default time zone, so the packed fields are read as
            // local time before conversion to epoch seconds.
            return String.valueOf(calendar.getTimeInMillis() / 1000);
        }
        // Any length other than 4, including empty, falls back to the current time in epoch
        // seconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }


    /**
     * The tag argument is a device id or serial at every call site here. It is forwarded unchanged
     * to BleLogger.logBle.
     */
    public static void logInfo(String tag, String info) {
        BleLogger.INSTANCE.logBle(tag, info);
    }

    /**
     * Goes to the same BleLogger.logBle call as logInfo, so error and info messages differ only in
     * the call site.
     */
    public static void logError(String tag, String info) {
        BleLogger.INSTANCE.logBle(tag, info);
    }


}
