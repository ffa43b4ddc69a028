/*
 * Builds outgoing byte sequences: command packets, type-category-length command lists, signed
 * packets and control frames. A command packet is a command byte, an IV and cipher output. A
 * signed packet ends in a CRC16 trailer. Control frames are built from mode, temperature, unit and
 * humidity fields. buildFrames encrypts those fields plus a CRC and optionally prefixes the
 * connection token. It then fragments the result with encodeLength headers in the same layout that
 * the receivers' unpack decodes. Every method is static and keeps no state. generateRandomKey
 * supplies both IVs and fallback bytes.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.ble.core.bean.RequestPackage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数据包的编码解码
 * 幂等 静态方法
 */
public class PacketCodec {
    /**
     * This is the byte cap per frame in buildFrames, headers included.
     */
    public static final int MAX_PACKET_SIZE = 20;

    public static byte[] encryptPacket(byte[] cipher_key, int CMD, byte[] iv, byte[] data) {
        int BLOCK_SIZE = 16;
        if (data == null) {
            data = new byte[]{};
        }
        byte[] enc_data;
        // Command 0 is sent in clear: just the command byte followed by the data, with no IV.
        if (CMD == 0) {
            enc_data = new byte[data.length + 1];
            enc_data[0] = (byte) CMD;
            System.arraycopy(data, 0, enc_data, 1, data.length);
            return enc_data;
        }
        if (iv == null) {
            // Without a caller IV, 16 random bytes are used and carried inside the packet.
            iv = generateRandomKey();
        }
        int data_len = data != null ? data.length : 0;
        int remainder = (data_len % BLOCK_SIZE);

        // Data is zero-padded to a multiple of 16. For example, 20 data bytes get 12 zeros, giving
        // 32. A length that is already a multiple, including 0, gets no padding.
        if (remainder != 0) {
            //填充字节
            int pad_len = BLOCK_SIZE - remainder;
            byte[] paddData = new byte[pad_len];
            Arrays.fill(paddData, (byte) 0);//填充零数组
            data = ByteUtils2.concatBytes(data, paddData);
        }

        enc_data = AesCbcCipher.encrypt(cipher_key, iv, data);
        if (enc_data == null) {
            enc_data = new byte[]{};
        }
        // The layout is command byte, IV, then cipher output. A null encrypt result leaves only
        // the command byte and IV.
        byte[] packet = new byte[iv.length + enc_data.length + 1];
        packet[0] = (byte) CMD;
        System.arraycopy(iv, 0, packet, 1, iv.length);
        System.arraycopy(enc_data, 0, packet, 1 + iv.length, enc_data.length);
        return packet;
    }

    public static byte[] buildPackets(List<Integer> commandType, List<Integer> ctrlCategory, List<RequestPackage> controlCommands) {
        return buildPacketsWithVersion(false, 0, commandType, ctrlCategory, controlCommands);
    }

    /**
     * 加密请求列表
     */
    public static byte[] buildPacketsWithVersion(boolean isEncryption, int uiSN, List<Integer> commandType, List<Integer> ctrlCategory, List<RequestPackage> controlCommands) {
        // 命令类型 / 控制类别 / 命令长度 / 命令数据
        if (commandType.size() != ctrlCategory.size() || commandType.size() != controlCommands.size()) {
            // Lists of different sizes yield an empty array rather than an exception.
            return new byte[]{};
        }

        // 所有命令组信息合并到payload
        List<byte[]> nodesPayloads = new ArrayList<>(commandType.size());

        int size = commandType.size();

        for (int i = 0; i < size; i++) {
            byte[] payload;
            byte[] types = new byte[2];
            // Null types count as 0, and the cast keeps only the low 8 bits.
            types[0] = (byte) (commandType.get(i) == null ? 0 : commandType.get(i));
            types[1] = (byte) (ctrlCategory.get(i) == null ? 0 : ctrlCategory.get(i));

            byte[] size0 = null;
            // The encrypted format uses a two-byte length field and the plain format a single
            // byte, so plain lengths above 255 wrap. The length comes from getLen, not from the
            // data array.
            if (isEncryption) {
                size0 = ByteUtils2.shortToBytesBE(controlCommands.get(i).getLen()); // Big-Endian

            } else {
                size0 = new byte[1];
                byte anInt = (byte) controlCommands.get(i).getLen();
                size0[0] = anInt;
            }

            // Each entry is type, category, length, data. A plain entry with command 2, category 1
            // and three data bytes gives 02 01 03 followed by those bytes.
            payload = ByteUtils2.concatBytes(ByteUtils2.concatBytes(types, size0), controlCommands.get(i).getData());
            nodesPayloads.add(payload);
        }

        byte[] finalPayload = ByteUtils2.joinByteArrays(nodesPayloads);

        // The encrypted form prefixes a zero version byte and uiSN from int32ToBytesBE. No bytes
        // are encrypted in this method.
        if (isEncryption) {
            // 版本 & UI序列
            byte ver = 0;

            byte[] verUISNPadding = new byte[1];
            verUISNPadding[0] = ver;
            verUISNPadding = ByteUtils2.concatBytes(verUISNPadding, ByteArrayUtils2.int32ToBytesBE(uiSN));
            return ByteUtils2.concatBytes(verUISNPadding, finalPayload);
        }
        return finalPayload;
    }

    public static String bin(int value, int bits) {
        // t1 is a string of bits zeros, because 1 << bits in binary is a one followed by bits
        // zeros.
        String t1 = Integer.toBinaryString(1 << bits).substring(1);
        String t2 = Integer.toBinaryString(value);
        // Shorter values are left-padded and longer ones keep their low bits: bin(2, 3) is "010"
        // and bin(9, 3) is "001".
        if (t2.length() < bits) {
            StringBuilder t3 = new StringBuilder();
            t3.append(t1.substring(t2.length())).append(t2);
            String t4 = t3.toString();
            return t4;
        } else {
            String t5 = t2.substring(t2.length() - bits);
            return t5;
        }
    }


    /**
     * 构造请求 对应 Package
     *
     * @param comm            命令
     * @param key_neg         密钥
     * @param lock_rand_token 加密随机数
     */
    public static byte[][] buildFrames(int comm, byte[] key_neg, byte[] lock_rand_token, int HVACMode, int target_temp, byte[] targetHumieity, int unitFormat) {
        //需要加密的部分
        List<byte[]> source = new ArrayList<>();
        //不加密的部分。用来计算crc校验的
        List<byte[]> source_c = new ArrayList<>();

        String fm_info = "";
        // The top bit of the frame-info byte marks a secure connection. It is followed by the low
        // three bits of comm and four zero bits. For example, comm 2 on a secure connection gives
        // "10100000", which is 0xA0.
        if (lock_rand_token == null) {
            // 非安全连接
            fm_info = "0" + bin(comm, 3) + "0000";
        } else {
            // 安全连接
            fm_info = "1" + bin(comm, 3) + "0000";
            // The token joins the CRC input and is later prefixed to the ciphertext, but it is not
            // encrypted itself.
            source_c.add(lock_rand_token);
        }

        source.add(ByteUtils3.toShortBytes(HVACMode));
        byte b1 = (byte) target_temp;
        byte[] b1_ = new byte[1];
        b1_[0] = b1;
        source.add(b1_);
        byte b2 = (byte) unitFormat;
        byte[] b2_ = new byte[1];
        b2_[0] = b2;
        source.add(b2_);
        if (targetHumieity == null) {
            targetHumieity = new byte[]{};
        }
        source.add(targetHumieity);
        // The CRC input is the optional token followed by the same four fields, in the same order.
        source_c.add(ByteUtils3.toShortBytes(HVACMode));
        source_c.add(b1_);
        source_c.add(b2_);
        source_c.add(targetHumieity);
        //计算crc源
        byte[] crc16bytes = ByteUtils2.joinByteArrays(source_c);

        //计算crc
        byte[] crc16 = Crc16.crc16(crc16bytes);
        // The CRC is appended after the fields and encrypted together with them.
        source.add(crc16);

        byte[] encryptData = BleCryptoUtil.encryptWithPadding(ByteUtils2.joinByteArrays(source), key_neg);
        if (lock_rand_token != null) {
            encryptData = ByteUtils2.concatBytes(lock_rand_token, encryptData);
        }

        //包序
        int index = 0;
        //长度已处理的长度
        int procesedlen = 0;

        //总长度
        int length = encryptData.length;
        //返回值
        List res = new ArrayList();
        while (true) {
            byte[] dat = new byte[]{};
            dat = ByteUtils2.concatBytes(dat, encodeLength(index));
            if (index == 0) {
                //首包加总长度，再把二进制串转成字节
                dat = ByteUtils2.concatBytes(ByteUtils2.concatBytes(dat, encodeLength(length)), new byte[]{(byte) Integer.parseInt(fm_info, 2)});
            }
            // Each frame asks for the room left under MAX_PACKET_SIZE. With 40 encrypted bytes,
            // frame 0 has a 3-byte header and asks for 17 bytes; later frames have a 1-byte index
            // and ask for 19.
            byte[] nextData = ByteUtils2.copyLength(encryptData, procesedlen, MAX_PACKET_SIZE - dat.length);
            dat = ByteUtils2.concatBytes(dat, nextData);

            res.add(dat);
            procesedlen += nextData.length;
            index += 1;

            // Empty encrypted data still yields one header-only frame, because this check comes
            // after the first add.
            if (procesedlen >= length) {
                break;
            }
        }

        byte[][] byteArrays = ByteUtils2.listToArray(res);
        return byteArrays;
    }

    /**
     * This is a base-128 varint, low group first, with the high bit set on every byte but the
     * last. For example, 300 becomes 0xAC 0x02 and 0 becomes 0x00.
     */
    public static byte[] encodeLength(int value) {
        byte[] result = new byte[]{};
        while (true) {
            int digit = value % 128;
            value = (value / 128);
            if (value > 0) {
                digit |= 128;
            }
            byte[] bytes = new byte[1];
            bytes[0] = (byte) digit;
            result = ByteUtils2.concatBytes(result, bytes);

            if (value <= 0) {
                break;
            }
        }
        return result;
    }

    /**
     * The fields are timestamp, sid, pid and signDataLen, then signdata only when signDataLen is
     * nonzero, then a CRC16 over everything before it. The length field is taken as given, not
     * from signdata.
     */
    public static byte[] buildSignedPacket(int UTCTimeStamp, int sid, int pid, byte[] signdata, int signDataLen) {
        List<byte[]> frame = new ArrayList<>();
        frame.add(ByteUtils3.intToBytes(UTCTimeStamp));
        frame.add(ByteUtils3.intToBytes(sid));
        frame.add(ByteUtils3.toShortBytes(pid));
        frame.add(ByteUtils3.toShortBytes(signDataLen));

        if (signDataLen != 0) {
            if (signdata == null) {
                signdata = new byte[]{};
            }
            frame.add(signdata);
        }
        byte[] frameCombined = ByteUtils2.joinByteArrays(frame);
        byte[] checksum = Crc16.crc16(frameCombined);
        byte[] packet = ByteUtils2.concatBytes(frameCombined, checksum);
        return packet;
    }

    /**
     * 生成16个字节随机编码
     */
    public static byte[] generateRandomKey() {
        byte[] keyBytes = new byte[16];//128 bit = 16 bytes。进行密钥长度的操作
        SecureRandom random = new SecureRandom();

        // nextInt(256) covers the full byte range; the cast maps 128 to 255 onto negative bytes.
        for (int i = 0; i < keyBytes.length; i++) {
            // 生成[0, 255]范围内的随机字节
            keyBytes[i] = (byte) random.nextInt(256);
        }

        return keyBytes;
    }

    /**
     * MD5，失败时返回随机字节
     */
    public static byte[] md5OrRandom(byte[] input) {
        // If MD5 is unavailable, md5 throws IllegalStateException and this falls back to 16 random
        // bytes, the same length as an MD5 digest.
        try {
            return md5(input);
        } catch (Exception e) {
            e.printStackTrace();
            return generateRandomKey();
        }
    }

    public static byte[] md5(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }


}
