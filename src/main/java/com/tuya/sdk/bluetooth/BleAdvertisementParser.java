/*
 * Parses raw BLE advertising payloads, which are sequences of length-type-value structures, into
 * BLEScanDevBean objects. parseScanBean finds the manufacturer-specific structure (type 255) and
 * reads its first two bytes as a little-endian id. From that id, and sometimes isSupportedProduct,
 * it picks one of five layout parsers. Each parser reads fixed-size fields with a ByteBuffer,
 * validates them and fills the bean from parseScanBean, or returns null to drop the device. The
 * secure layouts also read the service-data structure (type 22) and use it to derive an AES key
 * that decrypts a node id.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses BLE advertising data into {@link BLEScanDevBean} instances.
 */
public class BleAdvertisementParser {
    /**
     * Walks every structure and passes the payloads of all structures whose type matches to
     * ByteUtils2.joinByteArrays. It returns null when none match or when the buffer runs out
     * mid-structure. Each length byte also counts the type byte, so the payload is length - 1
     * bytes: for {3, 9, 0x41, 0x42, 2, 9, 0x43} and target 9, the list gets {0x41, 0x42} and
     * {0x43}.
     */
    public static byte[] collectAdvDataByType(int target, byte[] data) {
        if (data == null) {
            return null;
        }
        ByteBuffer scanRecord = ByteBuffer.wrap(data);
        try {
            int offset = scanRecord.get() & 0xff;
            List<byte[]> dataList = new ArrayList();

            // A length byte of 0 ends parsing, which also covers zero padding after the last
            // structure.
            while(offset > 0) {
                int type = scanRecord.get() & 255;
                byte[] buf = new byte[offset - 1];
                if (type == target) {
                    scanRecord.get(buf);
                    dataList.add(buf);
                } else {
                    scanRecord.get(buf);
                }

                // The hasRemaining check lets a record that ends exactly after a structure finish
                // normally instead of underflowing.
                offset = scanRecord.hasRemaining() ? scanRecord.get() & 255 : 0;
            }

            return dataList.size() <= 0 ? null : ByteUtils2.joinByteArrays(dataList);
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the payload of the first structure of the target type and ignores later matches. It
     * returns null if data is null, nothing matches, or the buffer ends first.
     */
    public static byte[] findAdvDataByType(int target, byte[] data) {
        if (data == null) {
            return null;
        }
        ByteBuffer scanRecord = ByteBuffer.wrap(data);
        try {
            int offset = scanRecord.get() & 0xff;
            while (offset > 0) {
                int type = scanRecord.get() & 255;
                byte[] buf = new byte[offset - 1];
                if (type == target) {
                    scanRecord.get(buf);
                    return buf;
                }
                scanRecord.get(buf);
                // When the record ends right after a non-matching structure, this read underflows
                // and the catch returns null, the same result as a missing type.
                offset = scanRecord.get() & 255;
            }
            return null;
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when there is no manufacturer structure of at least two bytes, or when its id
     * matches none of the handled ids.
     */
    public static BLEScanDevBean parseScanBean(String name, String mac, int rssi, byte[] rawData) {
        byte[] manufactureBytes = findAdvDataByType(255, rawData);
        if (manufactureBytes == null || manufactureBytes.length < 2) {
            return null;
        }
        // The first byte is the low byte, so {0x34, 0x12} gives 0x1234 = 4660.
        int i = ((manufactureBytes[1] & 255) << 8) | (manufactureBytes[0] & 255);
        BLEScanDevBean bean = new BLEScanDevBean(name, mac, rssi, rawData);
        // Ids 22916 and 22788 go straight to parseKeyAdvertisement, without the isSupportedProduct
        // check the status and encrypted branches apply.
        if (i != 22916 && i != 22788) {
            if (i == 22914 || i == 22786) {
                if (!isSupportedProduct(rawData)) {
                    return null;
                }
                // 26 bytes is exactly the 2 + 8 + 16 bytes parseStatusAdvertisement reads; a
                // longer array is accepted and its tail ignored.
                if (manufactureBytes.length >= 26) {
                    return parseStatusAdvertisement(bean, manufactureBytes, false);
                }
                return null;
            }
            // Same layout as the branch above; passing true only changes the config type from 100
            // to 102.
            if (i == 27010 || i == 26882) {
                if (!isSupportedProduct(rawData)) {
                    return null;
                }
                if (manufactureBytes.length >= 26) {
                    return parseStatusAdvertisement(bean, manufactureBytes, true);
                }
                return null;
            }
            if (i == 601) {
                if (!isSupportedProduct(rawData)) {
                    return null;
                }
                // Exactly 28 bytes matches the fields parseEncryptedAdvertisement reads, and that
                // method does no length check of its own.
                if (manufactureBytes.length == 28) {
                    return parseEncryptedAdvertisement(bean, manufactureBytes);
                }
                return null;
            }
            // For id 2000 the product check chooses the layout instead of rejecting: a supported
            // product gets the version-3 parser, any other gets the V2 parser.
            if (i == 2000) {
                if (!isSupportedProduct(rawData)) {
                    return parseSecureAdvertisementV2(bean, manufactureBytes, rawData);
                }
                return parseSecureAdvertisement(bean, manufactureBytes, rawData);
            }
            return null;
        }
        return parseKeyAdvertisement(bean, manufactureBytes);
    }

    /**
     * Reads the 16-bit service UUID list, first AD type 2 and then type 3. It accepts only when
     * ByteUtils.bytesToBigInt of those bytes equals 418; a missing list gives false.
     */
    public static boolean isSupportedProduct(byte[] rawData) {
        byte[] productData = findAdvDataByType(2, rawData);
        if (productData == null) {
            productData = findAdvDataByType(3, rawData);
        }

        return productData != null && ByteUtils.bytesToBigInt(productData) == 418L;
    }

    /**
     * Layout: 2-byte id, 6-byte MAC, 1 device-type byte, then a name filling the rest. The name is
     * length - 9 bytes, so at least 9 given the 18-byte minimum. Device type 1 maps to key 200 and
     * any other value to 300.
     */
    public static BLEScanDevBean parseKeyAdvertisement(BLEScanDevBean bleScanDevBean, byte[] manufactureData) {
        if (manufactureData == null || manufactureData.length < 18) {
            return null;
        }
        byte[] vidByte = new byte[2];
        byte[] macByte = new byte[6];
        byte[] nameByte = new byte[manufactureData.length - vidByte.length - macByte.length - 1];
        ByteBuffer bb = ByteBuffer.wrap(manufactureData);
        bb.get(vidByte);
        bb.get(macByte);
        int key;

        int deviceType = bb.get() & 0xff;
        if (deviceType == 1) {
            key = 200;
        } else {
            key = 300;
        }
        bb.get(nameByte);

        boolean isTyiYa = false;
        // isTyiYa is true only for id 22916; for any other id the name must also pass
        // ByteUtils.isPrintable.
        int manufacturerId = ByteArrayUtils2.bytesToUint16LE(vidByte);
        if (manufacturerId == 22916) {
            isTyiYa = true;
        }
        String mac = ByteArrayUtils2.bytesToHex(macByte);
        String name = ByteArrayUtils2.bytesToUtf8(nameByte);
        if (mac != null) {
            mac = mac.replace(":", "").toLowerCase();
        }
        boolean isReversedKey = name.startsWith("key");
        if (isReversedKey && !TextUtils.isEmpty(mac) && mac.length() == 12) {
            // reverse the byte order of the MAC address
            StringBuilder reversedMac = new StringBuilder();
            List<char[]> byteList = new ArrayList(6);

            for(int i = 0; i < 12; i += 2) {
                char[] charArray = new char[]{mac.charAt(i), mac.charAt(i + 1)};
                byteList.add(charArray);
            }

            // Appending the six pairs from last to first turns "a1b2c3d4e5f6" into "f6e5d4c3b2a1".
            for(int i = 5; i >= 0; --i) {
                reversedMac.append(byteList.get(i));
            }

            mac = reversedMac.toString();
        }

        // Names of all 0 bytes or all 70 bytes are rejected; see isNotEmptyAndNotDefault.
        if (!isNotEmptyAndNotDefault(nameByte)) {
            return null;
        }

        if (!isTyiYa && !ByteUtils.isPrintable(nameByte)) {
            return null;
        }

        bleScanDevBean.setBLEDevBeanInfo(isTyiYa, false, 1, name, nameByte, mac, mac, false, isReversedKey, key, 101);

        return bleScanDevBean;
    }

    /**
     * Layout: 2-byte id, flag byte, version byte, 8 plain bytes kept as macByte, then 16 encrypted
     * bytes, 28 in all. Callers must pass at least 28 bytes, because no BufferUnderflowException
     * is caught here.
     */
    public static BLEScanDevBean parseEncryptedAdvertisement(BLEScanDevBean bleScanDevBean, byte[] manufactureData) {

        byte[] vidByte = new byte[2];
        byte[] macByte = new byte[8];
        byte[] nameByte = new byte[16];

        ByteBuffer bb = ByteBuffer.wrap(manufactureData);
        bb.get(vidByte);
        int flag = bb.get();
        // bb.get() is signed, but shifting and masking still isolates bit 7: flag 0x80 reads as
        // -128, -128 >> 7 = -1, and -1 & 1 = 1.
        boolean isTyiYa = (flag >> 7 & 1) == 1;

        //step4:获取版本号
        int version = bb.get() & 0xff;

        if (version != 2) {
            return null;
        }

        //step5:获取产品MAC
        bb.get(macByte);

        //step6:获取设备ID
        bb.get(nameByte);

        // The key is PacketCodec.md5OrRandom of the 8 plain bytes and serves as both the AES key
        // and the IV.
        byte[] keyBytes = PacketCodec.md5OrRandom(macByte);

        byte[] decryptResult = AesCbcCipher.decrypt(keyBytes, keyBytes, nameByte);
        // If the plaintext fails ByteUtils.isPrintable, the device is dropped.
        if (!ByteUtils.isPrintable(decryptResult)) {
            return null;
        }

        if (!isNotEmptyAndNotDefault(macByte)) {
            return null;
        }

        if (!isTyiYa && !ByteUtils.isPrintable(macByte)) {
            return null;
        }

        bleScanDevBean.setBLEDevBeanInfo(isTyiYa, version, ByteUtils.decodeUtf8(macByte), macByte,ByteUtils.decodeUtf8(decryptResult), 100, 200);

        return bleScanDevBean;
    }

    /**
     * Unencrypted layout: 2-byte id, 8 bytes stored raw and as UTF-8, then 16 bytes decoded
     * straight to text. isTyiYa comes from bit 7 of manufactureData[0], which is the low byte of
     * the id parseScanBean read.
     */
    public static BLEScanDevBean parseStatusAdvertisement(BLEScanDevBean bleScanDevBean, byte[] manufactureData, boolean isWifi) {
        if (manufactureData == null || manufactureData.length < 26) {
            return null;
        }

        boolean isTyiYa = (manufactureData[0] >> 7 & 1) == 1;
        byte[] vidByte = new byte[2];
        byte[] macByte = new byte[8];
        byte[] nameByte = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(manufactureData);
        bb.get(vidByte);
        bb.get(macByte);
        bb.get(nameByte);

        if (!isNotEmptyAndNotDefault(macByte)) {
            return null;
        }

        if (!isTyiYa && !ByteUtils.isPrintable(macByte)) {
            return null;
        }

        bleScanDevBean.setBLEDevBeanInfo(isTyiYa, 1, ByteUtils.decodeUtf8(macByte), macByte, ByteUtils.decodeUtf8(nameByte), 100, isWifi ? 102 : 100);

        return bleScanDevBean;

    }

    /**
     * Layout, 24 bytes minimum: 2-byte id, a flag byte (bit 7 isTyiYa, bit 1 isUuidShort), a
     * version byte that must be 3, a pa byte, 2 flag bytes, one skipped byte, then 16 encrypted
     * bytes.
     */
    public static BLEScanDevBean parseSecureAdvertisement(BLEScanDevBean bleScanDevBean, byte[] manufactureData, byte[] rawData) {
        byte[] vidByte = new byte[2];
        byte[] flag1 = new byte[2];

        if (manufactureData == null || manufactureData.length < 24) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(manufactureData);
        bb.get(vidByte);
        int flag = bb.get();
        boolean isTyiYa = (flag >> 7 & 1) == 1;
        boolean isUuidShort = (flag >> 1 & 1) == 1;
        int version = bb.get() & 0xff;
        if (version != 3) {
            return null;
        }

        int pa = bb.get() & 0xff;
        bb.get(flag1);
        bb.get();

        // pa 0 yields a UTF-8 node id and pa 3 a Base62 one; any other pa returns null.
        if (pa == 0 || pa == 0x03) {
            boolean isFound = false;
            boolean isBase62 = pa == 0x03;
            byte[] cipherBytes = new byte[16];
            bb.get(cipherBytes);
            // Bits of flag1[1]: 0 dual, 1 headset, 2 remote control, 3 diff header, 4 weak signal,
            // 5 long signal. Any of headset, weak or long drops the device.
            int flag2 = flag1[1] & 0xff;
            boolean isDual = (flag2 & 0X01) > 0;
            boolean isHeadset = (flag2 & 0X02) > 0;
            boolean isRemoteControl = (flag2 & 0X04) > 0;
            boolean isDiffHeader = (flag2 & 0X08) > 0;

            boolean isWeakSignal = (flag2 & 0X10) > 0;
            boolean isLongSignal = (flag2 & 0X20) > 0;
            if (isWeakSignal || isLongSignal || isHeadset) {
                return null;
            }

            if (isDiffHeader) {
                isFound = true;
            }

            // Dual devices always pass with item key 100, and get config 302 when remote or diff
            // header is set, else 300. Single devices need one of those two flags and get 200/301.
            // For example, flag1[1] = 0x05 gives 100/302, 0x04 gives 200/301, and 0x00 returns
            // null.
            int itemKey = 100;
            int configType = 300;
            if (isDual) {
                if (isRemoteControl || isFound) {
                    configType = 302;
                }
            } else {
                if (isRemoteControl || isFound) {
                    itemKey = 200;
                    configType = 301;
                } else {
                    return null;
                }
            }

            byte[] vendorData = findAdvDataByType(22, rawData);
            if (vendorData == null) {
                return null;
            }

            // The service data must be 11 or 19 bytes: a 2-byte cid, a mode byte, then an 8- or
            // 16-byte source, which is why length + 1 is tested against 12 and 20.
            int macLength = vendorData.length + 1;
            byte[] blutoohSource;
            if (macLength == 12) {
                blutoohSource = new byte[8];
            } else if (macLength == 20) {
                blutoohSource = new byte[16];
            } else {
                return null;
            }

            ByteBuffer bb2 = ByteBuffer.wrap(vendorData);
            byte[] cidByte = new byte[2];
            bb2.get(cidByte);

            int advMode = bb2.get() & 0xff;
            boolean isChinaBrand = false;

            bb2.get(blutoohSource);

            // A mode byte of 0 or 1 sets isChinaBrand to false or true; any other value rejects
            // the device.
            if (advMode == 0) {
                isChinaBrand = false;
            } else if (advMode == 1) {
                isChinaBrand = true;
            } else {
                return null;
            }

            // Uses the same key-and-IV scheme as parseEncryptedAdvertisement, but keyed by the
            // source bytes from the service data.
            byte[] keyBytes = PacketCodec.md5OrRandom(blutoohSource);

            byte[] decryptResult = AesCbcCipher.decrypt(keyBytes, keyBytes, cipherBytes);

            // Base62 can encode any bytes, so only the UTF-8 path requires printable plaintext.
            if (!isBase62 && !ByteUtils.isPrintable(decryptResult)) {
                return null;
            }

            String nodeID;
            if (isBase62) {
                nodeID = Base62Codec.toBase62(decryptResult);
            } else {
                nodeID = ByteUtils.decodeUtf8(decryptResult);
            }

            if (!isNotEmptyAndNotDefault(blutoohSource)) {
                return null;
            }

            if (!isTyiYa && !ByteUtils.isPrintable(blutoohSource)) {
                return null;
            }

            bleScanDevBean.setBLEDevBeanInfo(isTyiYa, isUuidShort, version, ByteUtils.decodeUtf8(blutoohSource), blutoohSource, nodeID, "", isFound, isChinaBrand, itemKey, configType);
            return bleScanDevBean;

        } else {
            return null;
        }
    }

    /**
     * Layout: 2-byte id, a pa byte (0 or 4 accepted), 2 flag bytes, a flag byte whose bit 0
     * selects Base62, then 16 encrypted or 6 plain bytes, so the array must be 22 or 12 bytes. The
     * 6-byte minimum only covers reads up to that flag byte; the remaining-length check handles
     * the rest.
     */
    public static BLEScanDevBean parseSecureAdvertisementV2(BLEScanDevBean bleScanDevBean, byte[] manufactureData, byte[] rawData) {

        byte[] vidByte = new byte[2];
        byte[] flag1 = new byte[2];

        if (manufactureData == null || manufactureData.length < 6) {
            return null;
        }
        ByteBuffer bb = ByteBuffer.wrap(manufactureData);
        bb.get(vidByte);
        int pa = bb.get() & 0xff;
        bb.get(flag1);
        if (pa == 1) {
            return null;
        } else if (pa == 2) {
            return null;
        } else if (pa == 3) {
            return null;
        } else if (pa == 0 || pa == 4) {
            boolean isFound = false;
            int flag = bb.get() & 0xff;
            boolean isBase62 = (flag & 0X01) == 1;
            int flag2 = flag1[1] & 0xff;

            boolean isDual = (flag2 & 0X01) > 0;
            boolean isHeadset = (flag2 & 0X02) > 0;
            boolean isRemoteControl = (flag2 & 0X04) > 0;
            boolean isDiffHeader = (flag2 & 0X08) > 0;

            boolean isWeakSignal = (flag2 & 0X10) > 0;
            boolean isLongSignal = (flag2 & 0X20) > 0;
            if (isWeakSignal || isLongSignal || isHeadset) {
                return null;
            }

            if (isDiffHeader) {
                isFound = true;
            }

            // Same classification as parseSecureAdvertisement, with configs 400, 401 and 402
            // instead of 300, 301 and 302.
            int itemKey = 100;
            int configType = 400;
            if (isDual) {
                if (isRemoteControl || isFound) {
                    configType = 402;
                }
            } else {
                if (isRemoteControl || isFound) {
                    itemKey = 200;
                    configType = 401;
                } else {
                    return null;
                }
            }

            boolean isEncrypted = false;
            String hasChinaModule = "";
            String nodeID = "";

            if ((bb.remaining() != 16) && (bb.remaining() != 6)) {
                return null;
            }

            // 16 remaining bytes hold an encrypted node id, otherwise it is plain
            byte[] cipherBytes = new byte[bb.remaining()];
            if (bb.remaining() == 16) {
                isEncrypted = true;
            }
            bb.get(cipherBytes);

            // Service data layout: 2-byte cid, 2 bit-field bytes, then, when at least 10 bytes
            // remain, an ownBind byte, a length byte and that many source bytes.
            byte[] vendorData = findAdvDataByType(22, rawData);
            if (vendorData == null || vendorData.length < 4) {
                return null;
            }
            bb = ByteBuffer.wrap(vendorData);
            byte[] cidByte = new byte[2];
            bb.get(cidByte);

            byte[] srcByte = new byte[2];
            bb.get(srcByte);
            int srcDataL = srcByte[0] & 0xff;
            int srcDataH = srcByte[1] & 0xff;
            // In the low byte, bit 0 must be 1, bit 2 is isSet, bit 3 is appMode, and bits 4-7 are
            // appVersion, which must be 4. For example, 0x4D gives bodyVer 1, isSet true, appMode
            // true and appVersion 4.
            int bodyVer = (srcDataL & 0X01) >> 0;
            int loc = (srcDataL & 0X02) >> 1;
            boolean isSet = ((srcDataL & 0X04) >> 2) == 1;
            boolean appMode = ((srcDataL & 0X08) >> 3) == 1;
            int appVersion = (srcDataL & 0Xf0) >> 4;
            if (appVersion != 4) {
                return null;
            }
            int bindMode = (srcDataH >> 5) & 0X01;
            int binded = (srcDataH >> 6) & 0X01;
            int extra = (srcDataH >> 7) & 0X01;
            int ownBind = 0;
            boolean supportDataPoint = false;

            byte[] blutoohSource = null;
            if (bodyVer == 0) {
                return null;
            }
            // If the length byte exceeds the bytes left, get throws before copying anything, so
            // blutoohSource stays all zero and isNotEmptyAndNotDefault rejects it. With fewer than
            // 10 bytes left it stays null and the device is dropped.
            try {
                if (bb.remaining() >= 10) {
                    ownBind = bb.get() & 0xff;
                    if (ownBind == 1) {
                        supportDataPoint = true;
                    }
                    int length = bb.get() & 0xff;
                    blutoohSource = new byte[length];
                    bb.get(blutoohSource);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (blutoohSource == null) {
                return null;
            }

            int keyIndex = 2;
            int keyRange = vendorData.length;
            if (isEncrypted) {
                // Unlike the version-3 parser, the key input here is copyRange(vendorData, 2,
                // vendorData.length) rather than only the source bytes.
                byte[] keyBytes = PacketCodec.md5OrRandom(ByteUtils2.copyRange(vendorData, keyIndex, keyRange));
                byte[] decryptResult = AesCbcCipher.decrypt(keyBytes, keyBytes, cipherBytes);

                if (!isBase62 && !ByteUtils.isPrintable(decryptResult)) {
                    return null;
                }

                if (isBase62) {
                    nodeID = Base62Codec.toBase62(decryptResult);
                } else {
                    nodeID = ByteUtils.decodeUtf8(decryptResult);
                }
            } else {
                // A plain 6-byte id is decoded directly and also passed as hasChinaModule.
                nodeID = ByteUtils.decodeUtf8(cipherBytes);
                hasChinaModule = nodeID;
            }

            if (!isNotEmptyAndNotDefault(blutoohSource)) {
                return null;
            }

            // appMode plays the role isTyiYa has in the other layouts, both for the printable
            // check and as the bean's first argument.
            if (!appMode && !ByteUtils.isPrintable(blutoohSource)) {
                return null;
            }

            bleScanDevBean.setBLEDevBeanInfo(appMode, isSet, appVersion, ByteUtils.decodeUtf8(blutoohSource), blutoohSource, nodeID, hasChinaModule, isFound, supportDataPoint, itemKey, configType);
            return bleScanDevBean;

        } else {
            return null;
        }


    }

    /**
     * Returns false for null, empty, all-zero and all-70 arrays; for example, {70, 70} is false
     * and {70, 0} is true.
     */
    public static boolean isNotEmptyAndNotDefault(byte[] data) {
        if (data != null && data.length != 0) {
            byte[] zeroFilled = new byte[data.length];
            byte[] defaultFilled = new byte[data.length];
            Arrays.fill(zeroFilled, (byte)0);
            Arrays.fill(defaultFilled, (byte)70);
            return !Arrays.equals(data, zeroFilled) && !Arrays.equals(data, defaultFilled);
        } else {
            return false;
        }
    }

}
