/*
 * Turns raw BLE advertisement bytes into BLEScanDevBean objects. parseScanResult finds the
 * manufacturer-specific record with findFieldByType and reads a 16-bit little-endian value from
 * its first two bytes. That value picks one of five layout parsers, and the parsers for value 2000
 * also read the service-data record from the whole scan record. Each parser pulls out flags, a
 * device id and a name, decrypting the name with AesCbcCipher where the layout carries ciphertext.
 * It rejects ids that are placeholders, or not ASCII when unencrypted, then fills the bean through
 * setBLEDevBeanInfo. The rejection paths return null.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleAdvParser {
    /**
     * Walks the length/type/value records of an advertisement and joins the values of every record of the given type.
     */
    public static byte[] collectFieldsByType(int fieldType, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ByteBuffer wrap = ByteBuffer.wrap(scanRecord);
        try {
            // The first byte is the first record's length, which counts the type byte plus the
            // value but not itself; the mask turns the signed byte into 0..255.
            int length = wrap.get() & 0xff;
            List<byte[]> list = new ArrayList<>();
            // The walk ends at a zero length byte, such as trailing padding, or when no bytes
            // remain, which is treated as length 0.
            for (; length > 0; length = wrap.hasRemaining() ? wrap.get() & 0xff : 0) {
                int type = wrap.get() & 0xff;
                // Every value is read even when the type does not match, because reading is what
                // moves the buffer to the next length byte; a length of 1 gives an empty value.
                // Example: {02 01 06 03 FF 59 00} with fieldType 255 skips the {06} value,
                // collects {59 00}, then runs out of bytes and returns {59 00}.
                byte[] field = new byte[length - 1];
                if (type == fieldType) {
                    wrap.get(field);
                    list.add(field);
                } else {
                    wrap.get(field);
                }
            }
            // No matching record gives null rather than an empty array.
            if (list.size() <= 0) {
                return null;
            }
            return ByteUtil.concat(list);
        } catch (BufferUnderflowException e) {
            // A length that runs past the end of the array lands here, so a truncated record also
            // discards any matches already collected.
            return null;
        }
    }

    /**
     * Returns the value of the first length/type/value record of the given type.
     */
    public static byte[] findFieldByType(int fieldType, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ByteBuffer wrap = ByteBuffer.wrap(scanRecord);
        try {
            // Unlike collectFieldsByType, the next length byte is read unconditionally. If the
            // records fill the array exactly with no match, that read throws and the catch returns
            // null. A match returns at once without needing any further bytes.
            byte lengthByte = wrap.get();
            while (true) {
                int length = lengthByte & 0xff;
                if (length <= 0) {
                    return null;
                }
                int type = wrap.get() & 0xff;
                byte[] field = new byte[length - 1];
                if (type == fieldType) {
                    wrap.get(field);
                    return field;
                }
                wrap.get(field);
                lengthByte = wrap.get();
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    public static BLEScanDevBean parseScanResult(String deviceName, String address, int rssi, byte[] scanRecord) {
        // Type 255 is the manufacturer-specific data type of the Bluetooth advertising format;
        // only the first such record is used.
        byte[] manufacturerData = findFieldByType(255, scanRecord);
        if (manufacturerData != null && manufacturerData.length >= 2) {
            // The first two bytes form a little-endian 16-bit value, e.g. {0x02, 0x01} gives
            // 0x0102 = 258; the length check above guarantees that both bytes exist.
            int advType = (manufacturerData[1] & 0xff) << 8 | manufacturerData[0] & 0xff;
            // The bean is built before the layout is known and is dropped when the chosen parser
            // returns null.
            BLEScanDevBean devBean = new BLEScanDevBean(deviceName, address, rssi, scanRecord);
            // Each value or pair of values below selects one layout parser, and any value not
            // listed returns null. Every branch after this one also checks isValidDevice; for 2000
            // a failed check picks parseEncryptedBeaconAlt instead of rejecting.
            if (advType == 22788 || advType == 22916) {
                return parseBeaconOne(devBean, manufacturerData);
            }
            if (advType == 22786 || advType == 22914) {
                if (!isValidDevice(scanRecord)) {
                    return null;
                }
                // 26 bytes cover the 2-byte head, the 8-byte id and the 16-byte field that
                // parseBeaconThree reads.
                if (manufacturerData.length >= 26) {
                    return parseBeaconThree(devBean, manufacturerData, false);
                }
                return null;
            }
            if (advType == 26882 || advType == 27010) {
                if (!isValidDevice(scanRecord)) {
                    return null;
                }
                if (manufacturerData.length >= 26) {
                    // Same layout as the branch above; the true flag only makes parseBeaconThree
                    // report type 102 instead of 100.
                    return parseBeaconThree(devBean, manufacturerData, true);
                }
                return null;
            }
            if (advType == 601) {
                if (!isValidDevice(scanRecord)) {
                    return null;
                }
                // Exactly 28 bytes: 2 head, 1 flag, 1 version, 8 id and 16 ciphertext, which
                // parseBeaconTwo reads without a length check of its own.
                if (manufacturerData.length == 28) {
                    return parseBeaconTwo(devBean, manufacturerData);
                }
                return null;
            }
            if (advType == 2000) {
                if (!isValidDevice(scanRecord)) {
                    return parseEncryptedBeaconAlt(devBean, manufacturerData, scanRecord);
                }
                return parseEncryptedBeacon(devBean, manufacturerData, scanRecord);
            }
            return null;
        }
        return null;
    }

    public static boolean isValidDevice(byte[] scanRecord) {
        // Types 2 and 3 are the incomplete and complete 16-bit service UUID lists of the
        // advertising format. Type 3 is consulted only when no type 2 record exists, and the
        // value's integer form from ByteUtils.bytesToBigInt must equal 418.
        byte[] serviceUuids = findFieldByType(2, scanRecord);
        if (serviceUuids == null) {
            serviceUuids = findFieldByType(3, scanRecord);
        }
        return serviceUuids != null && ByteUtils.bytesToBigInt(serviceUuids) == 418L;
    }

    public static BLEScanDevBean parseBeaconOne(BLEScanDevBean devBean, byte[] manufacturerData) {
        // 18 bytes is 2 head, 6 MAC and 1 type byte, plus at least 9 payload bytes. The payload
        // takes everything after those 9 bytes, e.g. 20 bytes leave an 11-byte payload.
        if (manufacturerData != null && manufacturerData.length >= 18) {
            byte[] head = new byte[2];
            byte[] mac = new byte[6];
            byte[] payload = new byte[manufacturerData.length - 2 - 6 - 1];
            ByteBuffer wrap = ByteBuffer.wrap(manufacturerData);
            wrap.get(head);
            wrap.get(mac);
            int type;
            // The byte after the MAC selects type 200 when it is 1 and type 300 for any other
            // value.
            if ((wrap.get() & 0xff) == 1) {
                type = 200;
            } else {
                type = 300;
            }
            wrap.get(payload);
            // Of the two head values parseScanResult sends here, 22916 marks encryption and 22788
            // does not; encryption sets flags to 128.
            boolean encrypted = ByteArrayUtils2.bytesToUint16LE(head) == 22916;
            int flags;
            if (encrypted) {
                flags = 128;
            } else {
                flags = 0;
            }
            String bytesToMac = ByteArrayUtils2.bytesToHex(mac);
            String productId = ByteArrayUtils2.bytesToUtf8(payload);
            if (bytesToMac != null) {
                // Colons are removed and the hex is lowercased, so the check below can expect 12
                // characters for the 6 MAC bytes.
                bytesToMac = bytesToMac.replace(":", "").toLowerCase();
            }
            boolean isProductKey = productId.startsWith("key");
            // Only product ids starting with "key" get the MAC reversed, e.g. "aabbccddeeff"
            // becomes "ffeeddccbbaa".
            if (isProductKey && !TextUtils.isEmpty(bytesToMac) && bytesToMac.length() == 12) {
                // reverse the byte order of the MAC address
                StringBuilder sb = new StringBuilder();
                List<char[]> octets = new ArrayList<>(6);
                for (int i = 0; i < 12; i += 2) {
                    octets.add(new char[]{bytesToMac.charAt(i), bytesToMac.charAt(i + 1)});
                }
                for (int i = 5; i >= 0; i--) {
                    sb.append(octets.get(i));
                }
                bytesToMac = sb.toString();
            }
            // The payload must not be empty, all zeros or all 'F'; the ASCII check below applies
            // only when the head did not mark encryption.
            if (!isNotPlaceholder(payload)) {
                return null;
            }
            if (!encrypted && !AsciiCodec.isValid(payload)) {
                return null;
            }
            // The cleaned MAC string is passed for both address arguments.
            devBean.setBLEDevBeanInfo(encrypted, false, flags, 1, productId, payload, bytesToMac, bytesToMac, false, isProductKey, type, 101);
            return devBean;
        }
        return null;
    }

    public static BLEScanDevBean parseBeaconTwo(BLEScanDevBean devBean, byte[] manufacturerData) {
        // Relies on parseScanResult having checked for exactly 28 bytes; shorter data would throw
        // a BufferUnderflowException from the reads below that nothing here catches.
        byte[] head = new byte[2];
        byte[] id = new byte[8];
        byte[] encrypted = new byte[16];
        ByteBuffer wrap = ByteBuffer.wrap(manufacturerData);
        wrap.get(head);
        boolean isEncrypted;
        // Bit 7 of the byte after the head marks encryption. Shifting the signed byte
        // sign-extends, but the mask still yields that bit alone, e.g. 0x80 gives -1 & 1 = 1.
        if ((wrap.get() >> 7 & 1) == 1) {
            isEncrypted = true;
        } else {
            isEncrypted = false;
        }
        int version = wrap.get() & 0xff;
        // Any version other than 2 is rejected before the id is read.
        if (version != 2) {
            return null;
        }
        wrap.get(id);
        wrap.get(encrypted);
        // The AES key comes from PacketCodec.md5OrRandom over the 8-byte id and serves as both key
        // and IV. The decrypted name must pass AsciiCodec.isValid, or the advertisement is
        // dropped.
        byte[] key = PacketCodec.md5OrRandom(id);
        byte[] process = AesCbcCipher.decrypt(key, key, encrypted);
        if (!AsciiCodec.isValid(process)) {
            return null;
        }
        if (!isNotPlaceholder(id)) {
            return null;
        }
        if (!isEncrypted && !AsciiCodec.isValid(id)) {
            return null;
        }
        devBean.setBLEDevBeanInfo(isEncrypted, version, AsciiCodec.decode(id), id, AsciiCodec.decode(process), 100, 200);
        return devBean;
    }

    public static BLEScanDevBean parseBeaconThree(BLEScanDevBean devBean, byte[] manufacturerData, boolean z) {
        if (manufacturerData != null && manufacturerData.length >= 26) {
            boolean encrypted;
            // In this layout the encryption bit is bit 7 of the first head byte, not of a separate
            // flag byte as in the other layouts.
            if ((manufacturerData[0] >> 7 & 1) == 1) {
                encrypted = true;
            } else {
                encrypted = false;
            }
            byte[] head = new byte[2];
            byte[] id = new byte[8];
            // The 16 bytes after the id are decoded directly as the name, with no decryption step.
            byte[] key = new byte[16];
            ByteBuffer wrap = ByteBuffer.wrap(manufacturerData);
            wrap.get(head);
            wrap.get(id);
            wrap.get(key);
            if (!isNotPlaceholder(id)) {
                return null;
            }
            if (!encrypted && !AsciiCodec.isValid(id)) {
                return null;
            }
            String decode = AsciiCodec.decode(id);
            String decode2 = AsciiCodec.decode(key);
            int type;
            if (z) {
                type = 102;
            } else {
                type = 100;
            }
            devBean.setBLEDevBeanInfo(encrypted, 1, decode, id, decode2, 100, type);
            return devBean;
        }
        return null;
    }

    public static BLEScanDevBean parseEncryptedBeacon(BLEScanDevBean devBean, byte[] manufacturerData, byte[] scanRecord) {
        byte[] head = new byte[2];
        byte[] capability = new byte[2];
        // 24 bytes cover 2 head, flag, version, name mode, 2 capability bytes, 1 skipped byte and
        // a 16-byte encrypted name.
        if (manufacturerData.length < 24) {
            return null;
        }
        ByteBuffer wrap = ByteBuffer.wrap(manufacturerData);
        wrap.get(head);
        // Flag byte: bit 7 is encryption, bit 1 sharing and bit 3 plug-and-play; the whole
        // unsigned byte is also passed on as flags.
        byte b = wrap.get();
        boolean encrypted;
        if ((b >> 7 & 1) == 1) {
            encrypted = true;
        } else {
            encrypted = false;
        }
        boolean isShare = (b >> 1 & 1) == 1;
        boolean plugPlayFlag = (b >> 3 & 1) == 1;
        int flags = b & 0xff;
        int version = wrap.get() & 0xff;
        // Only version 3 is parsed; any other version returns null.
        if (version == 3) {
            int nameMode = wrap.get() & 0xff;
            wrap.get(capability);
            // This byte is read only to advance to the encrypted name.
            wrap.get();
            // In name mode 0 the decrypted name must be ASCII, and mode 3 turns it into base-62
            // text; any other mode returns null.
            if (nameMode == 0 || nameMode == 3) {
                boolean encodedName = nameMode == 3;
                byte[] encryptedName = new byte[16];
                wrap.get(encryptedName);
                // Capability rules from the second byte: any of bits 1, 4 or 5 rejects, and bit 3
                // sets support5G. With bit 0 set, the category is 100, with type 302 if bit 2 or 3
                // is set and 300 otherwise. With bit 0 clear, bit 2 or 3 gives category 200 with
                // type 301, or 304 with plug-and-play. With neither, bit 6 is required for
                // 200/303. Example: 0x09 (bits 0 and 3) gives 5G, category 100, type 302.
                int bits = capability[1] & 0xff;
                int bit0 = bits & 1;
                int bit1 = bits & 2;
                int bit2 = bits & 4;
                int bit3 = bits & 8;
                int bit4 = bits & 0x10;
                int bit6 = bits & 0x40;
                if ((bits & 0x20) <= 0 && bit4 <= 0 && bit1 <= 0) {
                    boolean support5G;
                    if (bit3 > 0) {
                        support5G = true;
                    } else {
                        support5G = false;
                    }
                    int category;
                    int type;
                    if (bit0 == 1) {
                        if (bit2 <= 0 && bit3 <= 0) {
                            category = 100;
                            type = 300;
                        } else {
                            category = 100;
                            type = 302;
                        }
                    } else if (bit2 <= 0 && bit3 <= 0) {
                        if (bit6 <= 0) {
                            return null;
                        }
                        category = 200;
                        type = 303;
                    } else {
                        category = 200;
                        type = 301;
                        if (plugPlayFlag) {
                            type = 304;
                        }
                    }
                    // Type 22 is service data with a 16-bit UUID. Its value holds 2 UUID bytes, a
                    // bound byte and an 8- or 16-byte id, so the value is 11 or 19 bytes. The +1
                    // restores the record's own length count, which includes the type byte, and
                    // other sizes are rejected.
                    byte[] serviceData = findFieldByType(22, scanRecord);
                    if (serviceData == null) {
                        return null;
                    }
                    byte[] id;
                    if (serviceData.length + 1 == 12) {
                        id = new byte[8];
                    } else {
                        if (serviceData.length + 1 != 20) {
                            return null;
                        }
                        id = new byte[16];
                    }
                    ByteBuffer wrap2 = ByteBuffer.wrap(serviceData);
                    wrap2.get(new byte[2]);
                    int bound = wrap2.get() & 0xff;
                    wrap2.get(id);
                    boolean isBound;
                    // The bound byte must be exactly 0 or 1; any other value rejects the
                    // advertisement.
                    if (bound == 0) {
                        isBound = false;
                    } else {
                        if (bound != 1) {
                            return null;
                        }
                        isBound = true;
                    }
                    // The name is decrypted with a key derived from the service-data id, used as
                    // both key and IV; mode 3 skips the ASCII check and base-62 encodes the raw
                    // decrypted bytes.
                    byte[] transform = PacketCodec.md5OrRandom(id);
                    byte[] process = AesCbcCipher.decrypt(transform, transform, encryptedName);
                    if (!encodedName && !AsciiCodec.isValid(process)) {
                        return null;
                    }
                    String decodeName;
                    if (encodedName) {
                        decodeName = Base62Codec.toBase62(process);
                    } else {
                        decodeName = AsciiCodec.decode(process);
                    }
                    if (!isNotPlaceholder(id)) {
                        return null;
                    }
                    if (!encrypted && !AsciiCodec.isValid(id)) {
                        return null;
                    }
                    // The second name is always empty in this layout.
                    devBean.setBLEDevBeanInfo(encrypted, isShare, flags, version, AsciiCodec.decode(id), id, decodeName, "", support5G, isBound, category, type, plugPlayFlag);
                    return devBean;
                }
                return null;
            }
        }
        return null;
    }

    public static BLEScanDevBean parseEncryptedBeaconAlt(BLEScanDevBean devBean, byte[] manufacturerData, byte[] scanRecord) {
        byte[] head = new byte[2];
        byte[] capability = new byte[2];
        // 6 bytes cover the 2-byte head, the mode byte, 2 capability bytes and the options byte;
        // the name length is checked later.
        if (manufacturerData.length < 6) {
            return null;
        }
        ByteBuffer wrap = ByteBuffer.wrap(manufacturerData);
        wrap.get(head);
        int mode = wrap.get() & 0xff;
        wrap.get(capability);
        // Only modes 0 and 4 continue; 1, 2, 3 and any other value return null.
        if (mode == 1) {
            return null;
        }
        if (mode == 2) {
            return null;
        }
        if (mode == 3) {
            return null;
        }
        if (mode != 0 && mode != 4) {
            return null;
        }
        // Options byte: bit 3 is plug-and-play, and bit 0 selects a base-62 name instead of ASCII.
        int options = wrap.get() & 0xff;
        boolean plugPlayFlag;
        if ((options >> 3 & 1) == 1) {
            plugPlayFlag = true;
        } else {
            plugPlayFlag = false;
        }
        int encodedName;
        if ((options & 1) == 1) {
            encodedName = 1;
        } else {
            encodedName = 0;
        }
        // Capability rules: bit 1 or 5 rejects, and bit 3 sets support5G. Bit 0 set gives category
        // 100, with type 402 if bit 2 or 3 is set, otherwise type 400 unless bit 4 rejects. Bit 0
        // clear with neither bit 2 nor 3 needs bit 4 for 300/403. With bit 2 or 3 it needs
        // plug-and-play for 200/404. Example: 0x10 gives category 300, type 403.
        int bits = capability[1] & 0xff;
        int bit0 = bits & 1;
        int bit1 = bits & 2;
        int bit2 = bits & 4;
        int bit3 = bits & 8;
        int bit4 = bits & 0x10;
        if ((bits & 0x20) <= 0 && bit1 <= 0) {
            boolean support5G;
            if (bit3 > 0) {
                support5G = true;
            } else {
                support5G = false;
            }
            int category;
            int type;
            if (bit0 == 1) {
                if (bit2 <= 0 && bit3 <= 0) {
                    if (bit4 > 0) {
                        return null;
                    }
                    category = 100;
                    type = 400;
                } else {
                    category = 100;
                    type = 402;
                }
            } else if (bit2 <= 0 && bit3 <= 0) {
                if (bit4 <= 0) {
                    return null;
                }
                category = 300;
                type = 403;
            } else {
                category = 200;
                if (!plugPlayFlag) {
                    return null;
                }
                type = 404;
            }
            // What remains is the name: 16 bytes mean an encrypted name and 6 bytes a plain one,
            // so the whole manufacturer data must be 22 or 12 bytes.
            if (wrap.remaining() != 16 && wrap.remaining() != 6) {
                return null;
            }
            int hasEncryptedName = 0;
            byte[] nameBytes = new byte[wrap.remaining()];
            if (wrap.remaining() == 16) {
                hasEncryptedName = 1;
            }
            wrap.get(nameBytes);
            byte[] serviceData = findFieldByType(22, scanRecord);
            // Service data needs its 2 UUID bytes plus a 2-byte header; the id part is checked
            // further down.
            if (serviceData == null || serviceData.length < 4) {
                return null;
            }
            ByteBuffer wrap2 = ByteBuffer.wrap(serviceData);
            wrap2.get(new byte[2]);
            byte[] header = new byte[2];
            wrap2.get(header);
            int low = header[0] & 0xff;
            int high = header[1] & 0xff;
            int highBit5 = high >> 5 & 1;
            int highBit6 = high >> 6 & 1;
            int highBit7 = high >> 7 & 1;
            int lowBit0;
            // Low header byte: bit 0 must be set, bit 2 is sharing, bit 3 encryption, and the
            // upper nibble is the version, which must be 4. Flags add 128 for encryption and 2 for
            // sharing, e.g. low = 0x4D has bits 0, 2 and 3 with version 4, giving flags 130.
            if ((low & 1) == 1) {
                lowBit0 = 1;
            } else {
                lowBit0 = 0;
            }
            int lowBit1 = low >> 1 & 1;
            boolean isShare;
            if ((low >> 2 & 1) == 1) {
                isShare = true;
            } else {
                isShare = false;
            }
            boolean encrypted;
            if ((low >> 3 & 1) == 1) {
                encrypted = true;
            } else {
                encrypted = false;
            }
            int encryptedFlag;
            if (encrypted) {
                encryptedFlag = 128;
            } else {
                encryptedFlag = 0;
            }
            int secondFlag;
            if (isShare) {
                secondFlag = 2;
            } else {
                secondFlag = 0;
            }
            int flags = encryptedFlag + secondFlag;
            int version = low >> 4 & 0xf;
            if (version != 4) {
                return null;
            }
            byte[] id = null;
            boolean isBound = false;
            if (lowBit0 == 0) {
                return null;
            }
            try {
                // With at least 10 bytes left, this reads a bound byte (1 means bound), an id
                // length and then the id. If the length exceeds what remains, the read throws
                // after id was allocated, so id stays all zeros and isNotPlaceholder rejects it.
                // Fewer than 10 bytes leave id null.
                if (wrap2.remaining() >= 10) {
                    if ((wrap2.get() & 0xff) == 1) {
                        isBound = true;
                    }
                    id = new byte[wrap2.get() & 0xff];
                    wrap2.get(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (id == null) {
                return null;
            }
            String secondName;
            String name;
            if (hasEncryptedName != 0) {
                // The key comes from PacketCodec.md5OrRandom over ByteUtil.subBytes of the service
                // data from offset 2, and it doubles as the IV.
                byte[] key = PacketCodec.md5OrRandom(ByteUtil.subBytes(serviceData, 2, serviceData.length));
                byte[] process = AesCbcCipher.decrypt(key, key, nameBytes);
                if (encodedName == 0 && !AsciiCodec.isValid(process)) {
                    return null;
                }
                String decoded;
                if (encodedName != 0) {
                    decoded = Base62Codec.toBase62(process);
                } else {
                    decoded = AsciiCodec.decode(process);
                }
                secondName = "";
                name = decoded;
            } else {
                // A plain 6-byte name is decoded once and reported as both name and second name.
                name = AsciiCodec.decode(nameBytes);
                secondName = name;
            }
            if (!isNotPlaceholder(id)) {
                return null;
            }
            if (!encrypted && !AsciiCodec.isValid(id)) {
                return null;
            }
            devBean.setBLEDevBeanInfo(encrypted, isShare, flags, version, AsciiCodec.decode(id), id, name, secondName, support5G, isBound, category, type, plugPlayFlag);
            return devBean;
        }
        return null;
    }

    /**
     * Returns false for null, empty, all-zero or all-'F' data.
     */
    public static boolean isNotPlaceholder(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        byte[] zeros = new byte[data.length];
        byte[] allF = new byte[data.length];
        Arrays.fill(zeros, (byte) 0);
        Arrays.fill(allF, (byte) 70);
        if (Arrays.equals(data, zeros) || Arrays.equals(data, allF)) {
            return false;
        }
        return true;
    }
}
