/*
 * Parses BLE scan records into BeaconRecvMessage objects and builds encrypted 28-byte advertising
 * frames from a lock mode, MAC, serial number and unlock info. parseAdvWithKey reads the
 * manufacturer data for MANUFACTURER_ID and extracts version, command, MAC and serial. Given a
 * key, it also decrypts a 16-byte block into ten parameter bytes. buildFramesFromBytes gets each
 * frame from buildFrame, writes the info and checksums, then hands it to encryptInPlace. Keys are
 * taken as 16 characters used as raw bytes or 32 hex digits; any other length skips the key step
 * or makes frame building return null.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;
import android.util.Base64;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.sigmesh.bean.ScanRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BleAdvCodec {

    public static final int MANUFACTURER_ID = 0xd007;
    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_ENCRYPTED = 0x02;
    public static final int OFFSET_PAYLOAD = 12;
    public static final int OFFSET_NONCE = 13;
    public static final int OFFSET_MAC = 14;
    public static final int OFFSET_DATA = 12;
    public static final int OFFSET_CRC = 17;
    public static final int LENGTH_SHORT = 26;
    public static final int LENGTH_LONG = 27;
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_LAST = 2;
    public static final int COUNT_FRAGMENTS = 5;
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;
    public static final int SIZE_HEADER = 7;
    public static final int SIZE_BLOCK = 11;
    public static final int SIZE_NONCE = 15;
    public static final int INDEX_CRC_HIGH = 25;
    public static final int INDEX_CRC_LOW = 26;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_KEY = 4;
    public static final int MAX_PAYLOAD = 14;
    public static final int MAX_FRAME = 15;

    /**
     * Delegates with a null key, so the returned message never has params set.
     */
    public static BeaconRecvMessage parseAdv(byte[] data) {
        return parseAdvWithKey(data, null);
    }

    /**
     * Returns null unless the record parses and holds exactly 27 manufacturer bytes with version
     * 0. Bytes 1-6 become an upper-case hex MAC and bytes 7-10 an unsigned serial. raw copies 29
     * bytes starting at data index 2, so data shorter than 31 bytes makes arraycopy throw.
     */
    public static BeaconRecvMessage parseAdvWithKey(byte[] data, String key) {
        ScanRecord record = ScanRecord.parseFromBytes(data);
        if (record == null) {
            return null;
        }
        byte[] manData = record.getManufacturerSpecificData(MANUFACTURER_ID);
        if (manData == null || manData.length != LENGTH_LONG) {
            return null;
        }
        // the top two bits of the first byte hold the version, the rest the command
        int version = manData[0] >> 6 & 3;
        if (version != 0) {
            return null;
        }
        // A first byte of 0x05 gives version 0 and cmd 5, while 0x45 gives version 1 and is
        // rejected above.
        int cmd = manData[0] & 0x3f;
        byte[] macBytes = new byte[6];
        System.arraycopy(manData, 1, macBytes, 0, 6);
        long sn = ByteUtil2.readUnsignedInt(manData, 7, 4);
        byte[] raw = new byte[29];
        System.arraycopy(data, 2, raw, 0, raw.length);
        BeaconRecvMessage message = new BeaconRecvMessage();
        message.setCmd(cmd);
        message.setRaw(raw);
        message.setMac(ByteUtil2.bytesToHex(macBytes).toUpperCase());
        message.setSn(sn);
        message.setVersion(version);
        if (key != null) {
            byte[] keyBytes = null;
            // With a key length other than 16 or 32, keyBytes stays null and the message is
            // returned without params.
            if (key.length() == 16) {
                keyBytes = key.getBytes();
            } else if (key.length() == 32) {
                keyBytes = ByteUtil2.hexToBytes(key);
            }
            if (keyBytes == null) {
                return message;
            }
            byte[] fragment = new byte[16];
            // Manufacturer bytes 11-26 form the encrypted block. After decryption its first four
            // bytes are skipped and bytes 4-13 become the params.
            System.arraycopy(manData, SIZE_BLOCK, fragment, 0, fragment.length);
            fragment = XxTeaCipher.decrypt(fragment, keyBytes);
            ByteUtil2.readUnsignedInt(fragment, 0, 4);
            byte[] payloadBytes = new byte[10];
            System.arraycopy(fragment, 4, payloadBytes, 0, payloadBytes.length);
            message.setParams(payloadBytes);
        }
        return message;
    }

    /**
     * Decrypts the 16 raw bytes starting at index 13 and stores bytes 4-13 of the result as
     * params. An empty or wrong-length key leaves the message untouched. raw must hold at least 29
     * bytes, as parseAdvWithKey sets it.
     */
    public static void encryptPayload(BeaconRecvMessage message, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        byte[] keyBytes = null;
        if (key.length() == 16) {
            keyBytes = key.getBytes();
        } else if (key.length() == 32) {
            keyBytes = ByteUtil2.hexToBytes(key);
        }
        if (keyBytes == null) {
            return;
        }
        byte[] fragment = new byte[16];
        System.arraycopy(message.getRaw(), OFFSET_NONCE, fragment, 0, fragment.length);
        fragment = XxTeaCipher.decrypt(fragment, keyBytes);
        ByteUtil2.readUnsignedInt(fragment, 0, 4);
        byte[] payloadBytes = new byte[10];
        System.arraycopy(fragment, 4, payloadBytes, 0, payloadBytes.length);
        message.setParams(payloadBytes);
    }

    /**
     * Builds segmentSize + 3 bytes: frameSn, payloadSize and segmentSize, each cut to one byte,
     * then the segment. For example, segmentSize 4 gives 7 bytes with the segment at indices 3-6.
     * Returns null if segment is missing or too short.
     */
    public static byte[] packHeaderFrame(int frameSn, int payloadSize, int segmentSize, byte[] segment) {
        if (segment == null || segment.length < segmentSize) {
            return null;
        }
        byte[] result = new byte[segmentSize + 3];
        result[0] = (byte) frameSn;
        result[STATUS_FAIL] = (byte) payloadSize;
        result[STATUS_FAIL * 2] = (byte) segmentSize;
        System.arraycopy(segment, 0, result, (STATUS_FAIL * 2) + 1, segmentSize);
        return result;
    }

    public static List<byte[]> buildFrames(byte lockMode, String mac, long sn, String unlockInfoHex, String encKey) {
        byte[] unlockInfoBytes = ByteUtil2.hexToBytes(unlockInfoHex);
        return buildFramesFromBytes(lockMode, mac, sn, unlockInfoBytes, encKey);
    }

    /**
     * Returns null for empty info, a null or wrong-length key, and info of 10-15 or more than 16
     * bytes, since frames then stays null. Up to 9 bytes fit one frame, and exactly 16 are split 9
     * + 7.
     */
    public static List<byte[]> buildFramesFromBytes(byte lockMode, String mac, long sn, byte[] unlockInfoBytes, String encKey) {
        if (unlockInfoBytes == null || unlockInfoBytes.length == 0) {
            return null;
        }
        byte[] encKeyBytes = null;
        if (encKey == null) {
            return null;
        }
        if (encKey.length() == 16) {
            encKeyBytes = encKey.getBytes();
        } else if (encKey.length() == 32) {
            encKeyBytes = ByteUtil2.hexToBytes(encKey);
        }
        if (encKeyBytes == null) {
            return null;
        }
        List<byte[]> frames = null;
        if (unlockInfoBytes.length <= 9) {
            byte[] macBytes = ByteUtil2.hexToBytes(mac);
            byte[] payload = buildFrame(macBytes, lockMode, sn, (byte) 0);
            // The info starts at index 17 and, at 9 bytes at most, ends by index 25. The 13 bytes
            // at indices 13-25 are checksummed into index 26 before encryption, because
            // encryptInPlace then rewrites indices 12-27.
            System.arraycopy(unlockInfoBytes, 0, payload, OFFSET_CRC, unlockInfoBytes.length);
            byte[] crcBytes = new byte[13];
            System.arraycopy(payload, OFFSET_NONCE, crcBytes, 0, crcBytes.length);
            payload[INDEX_CRC_LOW] = Crc16Util.computeCrc(crcBytes, crcBytes.length);
            encryptInPlace(payload, encKeyBytes);
            frames = Collections.singletonList(payload);
        } else if (unlockInfoBytes.length == 16) {
            // long info is split over two frames; the first one is flagged with 0x80
            byte[] macBytes = ByteUtil2.hexToBytes(mac);
            // Marks the first of the two frames with -128 at index 27.
            byte[] payload1 = buildFrame(macBytes, lockMode, sn, (byte) -128);
            System.arraycopy(unlockInfoBytes, 0, payload1, OFFSET_CRC, 9);
            byte[] crcBytes = new byte[13];
            System.arraycopy(payload1, OFFSET_NONCE, crcBytes, 0, crcBytes.length);
            payload1[INDEX_CRC_LOW] = Crc16Util.computeCrc(crcBytes, crcBytes.length);
            encryptInPlace(payload1, encKeyBytes);
            byte[] macBytes2 = ByteUtil2.hexToBytes(mac);
            // The second frame uses sn + 1 and carries info bytes 9-15 at indices 17-23. Index 25
            // holds a checksum of all 16 info bytes, and it is set before the index-26 checksum so
            // that one covers it; crcBytes is fully overwritten on reuse.
            byte[] payload2 = buildFrame(macBytes2, lockMode, sn + 1, (byte) 0);
            System.arraycopy(unlockInfoBytes, 9, payload2, OFFSET_CRC, SIZE_HEADER);
            payload2[INDEX_CRC_HIGH] = Crc16Util.computeCrc(unlockInfoBytes, 16);
            System.arraycopy(payload2, OFFSET_NONCE, crcBytes, 0, crcBytes.length);
            payload2[INDEX_CRC_LOW] = Crc16Util.computeCrc(crcBytes, crcBytes.length);
            encryptInPlace(payload2, encKeyBytes);
            // The pair is listed twice, in order 1, 2, 1, 2.
            frames = new ArrayList<>(4);
            frames.add(payload1);
            frames.add(payload2);
            frames.add(payload1);
            frames.add(payload2);
        }
        return frames;
    }

    /**
     * Encrypts indices 12-27 and writes them back in place, so payload must hold at least 28
     * bytes, as buildFrame gives.
     */
    public static void encryptInPlace(byte[] payload, byte[] encKey) {
        byte[] block = new byte[16];
        System.arraycopy(payload, OFFSET_PAYLOAD, block, 0, block.length);
        block = XxTeaCipher.encrypt(block, encKey);
        System.arraycopy(block, 0, payload, OFFSET_PAYLOAD, block.length);
    }

    /**
     * Fills a fixed 28-byte template, then writes the first eight Base64 characters of the MAC at
     * indices 2-9, lockMode at 12 and a checksum of six MAC bytes at 13. The low 24 bits of sn go
     * big-endian at 14-16, so sn 0x010203 gives 1, 2, 3, and manInfo goes at 27. macBytes needs at
     * least six bytes.
     */
    public static byte[] buildFrame(byte[] macBytes, byte lockMode, long sn, byte manInfo) {
        byte[] payload = new byte[28];
        payload[0] = 9;
        payload[1] = 9;
        payload[2] = 1;
        payload[3] = 2;
        payload[4] = 3;
        payload[5] = 4;
        payload[6] = 5;
        payload[7] = 6;
        payload[8] = 7;
        payload[9] = 8;
        payload[10] = 23;
        payload[11] = 7;
        payload[12] = 0;
        payload[13] = 1;
        payload[14] = 1;
        payload[15] = 2;
        payload[16] = 3;
        payload[17] = 0;
        payload[18] = 0;
        payload[19] = 0;
        payload[20] = 0;
        payload[21] = 0;
        payload[22] = 0;
        payload[23] = 0;
        payload[24] = 0;
        payload[25] = 0;
        payload[26] = 1;
        payload[27] = 0;
        System.arraycopy(Base64.encode(macBytes, 0), 0, payload, 2, 8);
        payload[OFFSET_PAYLOAD] = lockMode;
        byte crc8 = Crc16Util.computeCrc(macBytes, 6);
        payload[OFFSET_NONCE] = crc8;
        payload[OFFSET_MAC] = (byte) (sn >> 16);
        payload[OFFSET_MAC + 1] = (byte) (sn >> 8);
        payload[OFFSET_MAC + 2] = (byte) sn;
        payload[LENGTH_LONG] = manInfo;
        return payload;
    }

    /**
     * Uses the JSON text of deviceInfo as the scan-record bytes and passes its MAC for two
     * arguments; deviceInfo must not be null.
     */
    public static BLEScanDevBean createScanDevice(String name, String addr, int rssi, BeaconDeviceInfo deviceInfo) {
        BLEScanDevBean bleScanDevice = new BLEScanDevBean(name, addr, rssi, ByteUtil2.stringToBytes(deviceInfo.toJsonString()));
        bleScanDevice.setBLEDevBeanInfo(false, false, INDEX_ZERO, deviceInfo.getProtocolVersion(), null, null,
            deviceInfo.getMac(), deviceInfo.getMac(), false, false, 400, 500);
        return bleScanDevice;
    }
}
