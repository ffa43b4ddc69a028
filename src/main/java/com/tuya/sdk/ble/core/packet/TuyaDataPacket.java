/*
 * Builds the byte layouts sent to a BLE device; every method is static and holds no state.
 * packetData wraps a payload with a security flag and, when encrypting, a given or random IV and
 * zero-padded ciphertext. generateDpsData and commandGenerate build data-point and command bodies,
 * the latter ending in a CRC16. commandV1Generate builds a command, CRCs and encrypts it with the
 * session key, and splits the result into 20-byte frames whose heads use a variable-length index
 * encoding. getSecurityKey derives a key as an MD5 digest.
 */
package com.tuya.sdk.ble.core.packet;

import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.utils.BLEUtil;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CRCUtils;
import com.tuya.sdk.ble.core.utils.SecurityUtil;
import com.tuya.sdk.ble.core.utils.TByteUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TuyaDataPacket {

    /**
     * Bytes per frame produced by commandV1Generate, head included.
     */
    public static final int FRAME_SIZE = 20;

    /**
     * Output is the flag byte followed by the data when the flag is 0, or by the 16-byte IV and
     * the ciphertext otherwise; a null raw is sent as empty data.
     */
    public static byte[] packetData(byte[] key, int secretFlag, byte[] iv, byte[] raw) {
        byte[] data = raw;
        if (data == null) {
            data = new byte[0];
        }
        if (secretFlag == SecurityFlag.FLAG_0_NO_ENCRYPT) {
            byte[] dataPkg = new byte[data.length + 1];
            dataPkg[0] = (byte) secretFlag;
            System.arraycopy(data, 0, dataPkg, 1, data.length);
            return dataPkg;
        } else {
            if (iv == null) {
                iv = randomIv();
            }
            // Zero-pads to a multiple of 16 before encryption, so 20 bytes gain 12 zero bytes and
            // become 32.
            int remainder = data.length % 16;
            if (remainder != 0) {
                byte[] fill = new byte[16 - remainder];
                Arrays.fill(fill, (byte) 0);
                data = ByteUtil.mergeBytes(data, fill);
            }
            byte[] encryptedData = SecurityUtil.encrypt(key, iv, data);
            // A failed encryption still yields a packet, holding only the flag and the IV.
            if (encryptedData == null) {
                encryptedData = new byte[0];
            }
            byte[] dataPkg = new byte[iv.length + encryptedData.length + 1];
            dataPkg[0] = (byte) secretFlag;
            System.arraycopy(iv, 0, dataPkg, 1, iv.length);
            System.arraycopy(encryptedData, 0, dataPkg, 1 + iv.length, encryptedData.length);
            return dataPkg;
        }
    }

    /**
     * Each data point becomes id byte, type byte, length byte from getLen, then its data; lists of
     * different sizes give an empty result, and null ids or types are written as 0.
     */
    public static byte[] generateDpsData(List<Integer> dpIdList, List<Integer> dpTypeList,
                                         List<RequestPackage> value) {
        if (dpIdList.size() != dpTypeList.size() || dpIdList.size() != value.size()) {
            return new byte[0];
        }

        List<byte[]> dpList = new ArrayList<>(dpIdList.size());
        int size = dpIdList.size();
        for (int i = 0; i < size; i++) {
            byte[] dpHead = new byte[3];
            dpHead[0] = (byte) (dpIdList.get(i) == null ? 0 : dpIdList.get(i));
            dpHead[1] = (byte) (dpTypeList.get(i) == null ? 0 : dpTypeList.get(i));
            dpHead[2] = (byte) value.get(i).getLen();
            dpList.add(ByteUtil.mergeBytes(dpHead, value.get(i).getData()));
        }

        return ByteUtil.mergeByteList(dpList);
    }

    /**
     * transform number to the binary
     *
     * @param num    number
     * @param digits bit
     * @return remain binary
     */
    private static String toDigitsBinary(int num, int digits) {
        // Left-pads or truncates to exactly digits bits: cover is a string of digits zeros, so
        // toDigitsBinary(2, 3) gives "010" and toDigitsBinary(9, 3) keeps the low bits "001".
        String cover = Integer.toBinaryString(1 << digits).substring(1);
        String s = Integer.toBinaryString(num);
        return s.length() < digits ? cover.substring(s.length()) + s : s.substring(s.length() - digits);
    }

    /**
     * v1 command line generate
     *
     * @param encryptType    security flag
     * @param sessionKey     session key
     * @param verifyCode     verification code, may be null
     * @param cmdSN          Command SN
     * @param cmdCode        command code
     * @param data           command line content, may be null
     * @param dataLen        command line content length
     * @return return byte[][]
     */
    public static byte[][] commandV1Generate(int encryptType, byte[] sessionKey, byte[] verifyCode, int cmdSN, int cmdCode,
                                      byte[] data, int dataLen) {

        List<byte[]> cmd = new ArrayList<>();

        List<byte[]> crcCmd = new ArrayList<>();

        //  head byte
        //  7：Verification code   6~4：encryptType   3~0：Extended field
        String headByteStr;
        // With encryptType 4 and a verification code the head string is "11000000", which is 0xC0.
        if (verifyCode == null) {
            headByteStr = "0" + toDigitsBinary(encryptType, 3) + "0000";
        } else {
            headByteStr = "1" + toDigitsBinary(encryptType, 3) + "0000";
            // The verification code enters the CRC input but not the encrypted body; it is
            // prepended in clear after encryption.
            crcCmd.add(verifyCode);
        }

        // command SN
        cmd.add(TByteUtil.int2TwoBytes(cmdSN));

        // command code
        cmd.add(new byte[]{(byte) cmdCode});

        // data length
        cmd.add(new byte[]{(byte) dataLen});

        // data
        cmd.add(data == null ? new byte[]{} : data);

        // crc16
        crcCmd.add(TByteUtil.int2TwoBytes(cmdSN));
        crcCmd.add(new byte[]{(byte) cmdCode});
        crcCmd.add(new byte[]{(byte) dataLen});
        crcCmd.add(data == null ? new byte[]{} : data);

        byte[] combineCrcCmd = ByteUtil.mergeByteList(crcCmd);
        byte[] crc = CRCUtils.getCRC16(combineCrcCmd);

        // The CRC16 covers the verification code if present, SN, code, length and data, and sits
        // inside the plaintext that gets encrypted.
        cmd.add(crc);
        byte[] raw = ByteUtil.mergeByteList(cmd);
        byte[] input = BLEUtil.bleAesEncryptNoAsc(raw, sessionKey);

        if (verifyCode != null) {
            // prepend verification code to the encrypted data
            input = ByteUtil.mergeBytes(verifyCode, input);
        }

        int pL = input.length;

        int pIndex = 0;
        int offset = 0;

        List<byte[]> packages = new ArrayList<>();

        do {
            byte[] head = new byte[0];

            byte[] pkgIndex = variableLength(pIndex);
            head = ByteUtil.mergeBytes(head, pkgIndex);

            // Only frame 0 carries the total length and head byte, so for input under 128 bytes it
            // holds up to 17 payload bytes and later frames 19, one fewer once the index reaches
            // 128 and needs two bytes.
            if (pIndex == 0) {
                // only one time in the first head
                byte[] frameLength = variableLength(pL);
                byte bByte = (byte) Integer.parseInt(headByteStr, 2);
                head = ByteUtil.mergeBytes(head, frameLength);
                head = ByteUtil.mergeBytes(head, new byte[]{bByte});
            }

            int remindLength = FRAME_SIZE - head.length;
            byte[] per = ByteUtil.subByte(input, offset, remindLength);
            byte[] frame = ByteUtil.mergeBytes(head, per);
            packages.add(frame);
            offset += per.length;
            pIndex++;
        } while (offset < pL);

        return ByteUtil.byteListToArrays(packages);
    }

    /**
     * number transform to byte array
     *
     * @param number Length
     * @return return byte array
     */
    private static byte[] variableLength(int number) {
        // Seven bits per byte, lowest group first, with the high bit marking that another byte
        // follows: 300 encodes as 0xAC, 0x02 and 0 as a single 0x00.
        int value = number;
        byte[] result = new byte[0];
        do {
            int per = value % 128;
            value = value / 128;
            if (value > 0) {
                per = 0x80 | per;
            }
            byte s = (byte) per;
            result = ByteUtil.mergeBytes(result, new byte[]{s});
        } while (value > 0);

        return result;
    }

    /**
     * command line generate
     *
     * @param cmdSN          SN
     * @param cmdACKSN       ACK SN
     * @param cmdCode        command code
     * @param data           command data, may be null
     * @param dataLen        command data length
     * @return command line data
     */
    public static byte[] commandGenerate(int cmdSN, int cmdACKSN, int cmdCode,
                                         byte[] data, int dataLen) {

        // Layout is SN and ACK SN via intToByteArray, two-byte command code and length, the data
        // only when dataLen is non-zero, then CRC16 over everything before it; dataLen is written
        // as given, not taken from data.
        List<byte[]> list = new ArrayList<>();
        list.add(TByteUtil.intToByteArray(cmdSN));
        list.add(TByteUtil.intToByteArray(cmdACKSN));
        list.add(TByteUtil.int2TwoBytes(cmdCode));
        list.add(TByteUtil.int2TwoBytes(dataLen));
        if (dataLen != 0) {
            list.add(data == null ? new byte[]{} : data);
        }

        byte[] combine = ByteUtil.mergeByteList(list);
        byte[] crc = CRCUtils.getCRC16(combine);
        return ByteUtil.mergeBytes(combine, crc);
    }

    /**
     * Sixteen bytes from SecureRandom, used by packetData when no IV is given and by
     * getSecurityKey as its fallback.
     */
    public static byte[] randomIv() {
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) random.nextInt(0xFF);
        }
        return iv;
    }

    /**
     * @param authKey input to hash
     * @return MD5 of the input, or random bytes if hashing fails
     */
    public static byte[] getSecurityKey(byte[] authKey) {

        // computeMD5Hash turns a missing algorithm into IllegalStateException so this catch sees
        // it; on any failure the result is random, so repeated calls then differ.
        try {
            return computeMD5Hash(authKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return randomIv();
    }

    private static byte[] computeMD5Hash(byte[] buffer) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(buffer);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
