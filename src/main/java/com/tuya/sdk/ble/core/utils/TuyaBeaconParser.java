/*
 * Turns raw BLE advertisement bytes, a chain of length-type-value records, into a BLEScanDevBean,
 * or null when the advertisement is not accepted. parserBLEBean takes the value of the 0xFF
 * record, reads a little-endian 16-bit id from its first two bytes and hands the record to one of
 * four format parsers. All branches except the 0x5904/0x5984 one first require isTuyaDevice. Each
 * format parser reads fixed-width fields with a ByteBuffer. It rejects placeholder product ids
 * through checkProductEffect and then fills the bean it was given.
 */
package com.tuya.sdk.ble.core.utils;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.manager.DeviceType;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TuyaBeaconParser {


    /**
     * Returns the values of every record of the given type, joined in order by
     * ByteUtil.mergeByteList, or null when none match. The length byte counts the type byte plus
     * the value, so the value is b_length - 1 bytes. A zero length byte ends the walk. Example: 02
     * 01 06 03 FF 0A 0B 00 with type 0xFF skips [06], keeps [0A 0B] and stops at the 00. A
     * terminating zero or padding must follow the last record; otherwise the next length read
     * underflows and null is returned.
     */
    public static byte[] parserBeanMerge(int type, byte[] b_adv_data) {
        if (b_adv_data == null) return null;
        ByteBuffer bf = ByteBuffer.wrap(b_adv_data);
        try {
            int b_length = (int) bf.get() & 0xFF;
            List<byte[]> dstList = new ArrayList<>();
            while (b_length > 0) {

                int b_type = bf.get() & 0xFF;
                byte[] re_b_data = new byte[b_length - 1];

                if (b_type == type) {
                    bf.get(re_b_data);
                    dstList.add(re_b_data);

                } else {
                    bf.get(re_b_data);
                }

                b_length = (int) bf.get() & 0xFF;
            }

            if (dstList.size() > 0) {
                return ByteUtil.mergeByteList(dstList);
            } else {
                return null;
            }

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same record walk, but it returns the first matching value at once, so nothing needs to
     * follow that record. Non-matching values are still read, which advances the buffer to the
     * next length byte. Truncated data gives null.
     */
    public static byte[] parserBean(int type, byte[] b_adv_data) {
        if (b_adv_data == null) return null;
        ByteBuffer bf = ByteBuffer.wrap(b_adv_data);
        try {
            int b_length = (int) bf.get() & 0xFF;

            while (b_length > 0) {

                int b_type = bf.get() & 0xFF;
                byte[] re_b_data = new byte[b_length - 1];

                if (b_type == type) {
                    bf.get(re_b_data);
                    return re_b_data;
                } else {
                    bf.get(re_b_data);
                }

                b_length = (int) bf.get() & 0xFF;
            }

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The bean is built before dispatch, but it is returned only when the chosen format parser
     * accepts the record. An unknown id or a failed check gives null.
     */
    public static BLEScanDevBean parserBLEBean(String name, String mac, int rssi, byte[] b_adv_data) {
        byte[] type_ff = parserBean(0xff, b_adv_data);
        if (type_ff == null || type_ff.length < 2) return null;
        // Example: record bytes 02 59 give (0x59 << 8) | 0x02 = 0x5902.
        int companyId = ((type_ff[1] & 0xFF) << 8) | (type_ff[0] & 0xFF);
        BLEScanDevBean iBLEScanDevBean = new BLEScanDevBean(name, mac, rssi, b_adv_data);
        switch (companyId) {
            case 0x5904:
            case 0x5984:
                return parseWifiBleP1(iBLEScanDevBean, type_ff);

            case 0x5902:
            case 0x5982:
                if (!isTuyaDevice(b_adv_data)) return null;
                // 0x1a = 26 bytes: a 2-byte id, an 8-byte product id and a 16-byte device id.
                if (type_ff.length >= 0x1a) {
                    return parserSingleBleP1(iBLEScanDevBean, type_ff, false);
                } else {
                    return null;
                }
            case 0x6902:
            case 0x6982:
                if (!isTuyaDevice(b_adv_data)) return null;
                if (type_ff.length >= 0x1a) {
                    return parserSingleBleP1(iBLEScanDevBean, type_ff, true);
                } else {
                    return null;
                }
            case 0x259:
                if (!isTuyaDevice(b_adv_data)) return null;
                // Exactly 0x1c = 28 bytes, the sum of parserSingleBleP2's fields: 2 + 1 + 1 + 8 +
                // 16.
                if (type_ff.length == 0x1c) return parserSingleBleP2(iBLEScanDevBean, type_ff);
                else return null;
            case 0x7d0:
                if (!isTuyaDevice(b_adv_data)) return null;
                return parserBleP3(iBLEScanDevBean, type_ff, b_adv_data);

        }

        return null;
    }

    /**
     * Only the first type-2 record is checked. The first type-3 record is tried only when no
     * type-2 record exists. The value must convert through BLEDataConvert.byteToInt2 to 418.
     */
    private static boolean isTuyaDevice(byte[] scanRaw) {
        byte[] bytes = parserBean(2, scanRaw);
        if (bytes == null) {
            bytes = parserBean(3, scanRaw);
        }
        return bytes != null && (BLEDataConvert.byteToInt2(bytes) == 418);
    }


    /**
     * Layout: a 2-byte id, a 6-byte MAC, one length byte and then the product key to the end. The
     * 18-byte minimum leaves a key of at least 9 bytes; for example, a 20-byte record gives an
     * 11-byte key. A length byte of 1 gives category 200; any other value gives 300.
     */
    private static BLEScanDevBean parseWifiBleP1(BLEScanDevBean iBLEScanDevBean, byte[] type_ff) {
        if (type_ff == null || type_ff.length < 18) return null;

        byte[] b_company_id = new byte[2];
        byte[] b_mac = new byte[6];
        byte[] b_product_key = new byte[type_ff.length - b_company_id.length - b_mac.length - 1];


        ByteBuffer bf = ByteBuffer.wrap(type_ff);
        bf.get(b_company_id);
        bf.get(b_mac);

        int uuidLength = (int) bf.get() & 0xFF;
        int category = (uuidLength == 1) ? 200 : 300;

        bf.get(b_product_key);


        int iCompanyId = ByteUtils.byte2ToInt_LE(b_company_id);
        boolean isBind = (iCompanyId == 0x5984);
        String strMac = ByteUtils.bytesToHexString(b_mac);
        String strProductKey = ByteUtils.byteToString(b_product_key);

        // The reversal below needs exactly 12 characters, so any ':' is removed and the text is
        // lowercased.
        if (strMac != null) {
            strMac = strMac.replace(":", "");
            strMac = strMac.toLowerCase();
        }

        boolean isProductKey = strProductKey.startsWith("key");

        // reverse the byte order of the mac
        if (isProductKey && !TextUtils.isEmpty(strMac) && strMac.length() == 12) {
            // Reverses the byte pairs, applied only for "key" product keys; for example,
            // "a1b2c3d4e5f6" becomes "f6e5d4c3b2a1".
            StringBuilder sbEncEfuseMac = new StringBuilder();
            List<char[]> temList = new ArrayList<char[]>(6);
            for (int i = 0; i < 12; i += 2) {
                char[] tem = new char[2];
                tem[0] = strMac.charAt(i);
                tem[1] = strMac.charAt(i + 1);
                temList.add(tem);
            }
            for (int i = 5; i >= 0; i--) {
                sbEncEfuseMac.append(temList.get(i));
            }
            strMac = sbEncEfuseMac.toString();
        }

        if (!checkProductEffect(b_product_key)) {
            return null;
        }

        // The same MAC string is passed twice.
        iBLEScanDevBean.setBLEDevBeanInfo(isBind, false, 1, strProductKey, b_product_key, strMac, strMac, false, isProductKey, category, DeviceType.WIFI_BLE_P1);
        return iBLEScanDevBean;
    }

    /**
     * Layout: a 2-byte client id, a bind byte (bit 7), a version byte that must be 2, an 8-byte
     * product id and a 16-byte encrypted uuid. The caller guarantees exactly 28 bytes.
     */
    private static BLEScanDevBean parserSingleBleP2(BLEScanDevBean iBLEScanDevBean, byte[] type_ff) {
        int LENGTH_CLIENT_ID = 2;
        int LENGTH_BIND = 1;
        int LENGTH_VERSION = 1;
        int LENGTH_PRODUCT_ID = 8;
        int LENGTH_DEVICE_ID = 16;

        byte[] b_clientIds = new byte[LENGTH_CLIENT_ID];
        byte[] b_productId = new byte[LENGTH_PRODUCT_ID];
        byte[] b_encrypt_uuid = new byte[LENGTH_DEVICE_ID];

        ByteBuffer bf = ByteBuffer.wrap(type_ff);
        bf.get(b_clientIds);

        byte bindStatus = bf.get();
        // The byte sign-extends, but & 0x1 keeps only bit 7; for example, 0x80 gives -1 & 1 = 1,
        // so the device counts as bound.
        boolean isBind = ((bindStatus >> 7 & 0x1) == 1);
        int productVersion = (int) bf.get() & 0xFF;

        if (productVersion != 2) return null;

        bf.get(b_productId);
        bf.get(b_encrypt_uuid);

        // The key derived from the product id serves as both key arguments to
        // SecurityUtil.decrypt.
        byte[] key = TuyaDataPacket.getSecurityKey(b_productId);

        // 秘钥
        byte[] securityKey = key;
        byte[] decryptKey = key;

        byte[] b_uuid = SecurityUtil.decrypt(securityKey, decryptKey, b_encrypt_uuid);
        // A uuid that does not decrypt to visible characters rejects the advertisement.
        if (!ASCUtils.isVisableChar(b_uuid)) {
            return null;
        }
        if (!checkProductEffect(b_productId)) {
            return null;
        }
        iBLEScanDevBean.setBLEDevBeanInfo(
                isBind,
                productVersion,
                ASCUtils.byteToString(b_productId),
                b_productId,
                ASCUtils.byteToString(b_uuid)
                , 100,
                DeviceType.SINGLE_BLE_P2
        );
        return iBLEScanDevBean;
    }

    private static BLEScanDevBean parserSingleBleP1(BLEScanDevBean iBLEScanDevBean, byte[] type_ff, boolean isSecurity) {
        if (type_ff == null || type_ff.length < 26) return null;
        // Bit 7 of the id's low byte gives the bind flag, so 0x5982 and 0x6982 (low byte 0x82)
        // mark bound devices, while 0x5902 and 0x6902 do not.
        boolean isBind = ((type_ff[0] >> 7 & 0x1) == 1);

        int LENGTH_CLIENT_ID = 2;
        int LENGTH_PRODUCT_ID = 8;
        int LENGTH_DEVICE_ID = 16;

        byte[] b_clientIds = new byte[LENGTH_CLIENT_ID];
        byte[] b_productId = new byte[LENGTH_PRODUCT_ID];
        byte[] b_device_id = new byte[LENGTH_DEVICE_ID];

        ByteBuffer bf = ByteBuffer.wrap(type_ff);
        bf.get(b_clientIds);
        bf.get(b_productId);
        bf.get(b_device_id);

        if (!checkProductEffect(b_productId)) {
            return null;
        }

        // Version is fixed at 1 and category at 100; isSecurity selects the PLUS device type.
        iBLEScanDevBean.setBLEDevBeanInfo(isBind,
                1,
                ASCUtils.byteToString(b_productId),
                b_productId,
                ASCUtils.byteToString(b_device_id)
                , 100,
                isSecurity ? DeviceType.SINGLE_BLE_P1_PLUS : DeviceType.SINGLE_BLE_P1
        );

        return iBLEScanDevBean;
    }

    /**
     * Layout: a 2-byte id, a flag byte (bit 7 bound, bit 1 shared), a protocol byte that must be
     * 3, an encrypt mode of 0 or 3 (3 means compressed), 2 capability bytes, one more byte and a
     * 16-byte encrypted uuid, 24 bytes at least. The product id comes from the 0x16 record of the
     * whole advertisement, not from this record.
     */
    private static BLEScanDevBean parserBleP3(BLEScanDevBean iBLEScanDevBean, byte[] type_ff, byte[] bleScanAdScanRaw) {
        int LENGTH_COMPANY_ID = 2;
        int LENGTH_FLAG = 1;
        int LENGTH_PROTOCOL = 1;
        int LENGTH_ENCRYPT_FLAG = 1;
        int LENGTH_CAPABILITY = 2;
        int LENGTH_REMIND = 1;
        int LENGTH_ENCRYPT_UUID = 16;

        if (type_ff == null || type_ff.length < LENGTH_COMPANY_ID + LENGTH_FLAG + LENGTH_PROTOCOL
                + LENGTH_ENCRYPT_FLAG + LENGTH_CAPABILITY + LENGTH_REMIND + LENGTH_ENCRYPT_UUID) {
            return null;
        }


        byte[] b_company_id = new byte[LENGTH_COMPANY_ID];

        byte[] capabilitiesBytes = new byte[LENGTH_CAPABILITY];

        ByteBuffer bf = ByteBuffer.wrap(type_ff);
        bf.get(b_company_id); // get company_id


        // flag
        byte flag = bf.get(); // get flag
        boolean isBind = ((flag >> 7 & 0x1) == 1);
        boolean isShare = ((flag >> 1 & 0x1) == 1);

        // get protocol version
        int protocolVersion = (int) bf.get() & 0xFF;

        if (protocolVersion != 3) return null;

        // get encrypt mode
        int encryptMode = (int) bf.get() & 0xFF;

        // capabilities
        bf.get(capabilitiesBytes);
        int remindState = (int) bf.get() & 0xFF;

        // This is checked after the capability bytes and the following byte are read, so the
        // buffer position stays correct either way.
        if (encryptMode != 0 && encryptMode != 3) return null;

        boolean isCompress = (encryptMode == 3);

        // get uuid
        byte[] b_encrypt_uuid = new byte[LENGTH_ENCRYPT_UUID];
        bf.get(b_encrypt_uuid);

        // Only the second capability byte is used. Its bits are 0x01 register style, 0x02 mesh,
        // 0x04 2.4 GHz, 0x08 5 GHz, 0x10 zigbee and 0x20 nb.
        int hHexCapabilities = ((int) capabilitiesBytes[1] & 0xFF);
        int mask;

        mask = 0x1;
        int registerStyle = (hHexCapabilities & mask);

        mask = 0x2;
        int mesh = (hHexCapabilities & mask);

        mask = 0x4;
        int wifi_2_4 = (hHexCapabilities & mask);

        mask = 0x8;
        int wifi_5 = (hHexCapabilities & mask);

        mask = 0x10;
        int zigbee = (hHexCapabilities & mask);

        mask = 0x20;
        int nb = (hHexCapabilities & mask);

        if (nb > 0 || zigbee > 0 || mesh > 0) {
            return null;
        }

        boolean isSupport5G = (wifi_5 > 0);

        int category;
        int deviceType;
        // Register style set gives category 100, with the Wi-Fi variant if either Wi-Fi bit is
        // set. Otherwise Wi-Fi is required and gives category 200; no radio bit gives null.
        if (registerStyle == 1) {
            if (wifi_2_4 > 0 || wifi_5 > 0) {
                category = 100;
                deviceType = DeviceType.SINGLE_BLE_FOR_WIFI_P3;
            } else {
                category = 100;
                deviceType = DeviceType.SINGLE_BLE_P3;
            }
        } else {
            if (wifi_2_4 > 0 || wifi_5 > 0) {
                category = 200;
                deviceType = DeviceType.WIFI_BLE_P3;
            } else {
                return null;
            }
        }

        byte[] b_product_id;
        byte[] type_16 = parserBean(0x16, bleScanAdScanRaw);
        if (type_16 == null) {
            return null;
        } else {
            // type_16.length + 1 is the record's length byte. A length of 12 leaves an 11-byte
            // value, which holds 3 header bytes and an 8-byte id. A length of 20 leaves a 19-byte
            // value and a 16-byte id.
            if (type_16.length + 1 == 12) {
                b_product_id = new byte[8];
            } else if (type_16.length + 1 == 20) {
                b_product_id = new byte[16];
            } else {
                return null;
            }
        }

        ByteBuffer type_16_ByteBuffer = ByteBuffer.wrap(type_16);
        // The first two value bytes are skipped. The third is the type: 0 gives false and 1 gives
        // true for isProductKey, and any other value rejects.
        type_16_ByteBuffer.get(new byte[2]);
        int pType = (int) type_16_ByteBuffer.get() & 0xFF;
        type_16_ByteBuffer.get(b_product_id);

        // check is code? or is product key?
        boolean isProductKey;
        if (pType == 0) {
            isProductKey = false;
        } else if (pType == 1) {
            isProductKey = true;
        } else {
            return null;
        }

        byte[] key = TuyaDataPacket.getSecurityKey(b_product_id);

        // 秘钥
        byte[] securityKey = key;
        byte[] decryptKey = key;


        byte[] b_decrypt_uuid = SecurityUtil.decrypt(securityKey, decryptKey, b_encrypt_uuid);

        // Compressed uuids skip the visible-character check and go through
        // CompressUtils.uncompress.
        if (!isCompress && !ASCUtils.isVisableChar(b_decrypt_uuid)) return null;
        String uuid;
        if (isCompress) {
            uuid = CompressUtils.uncompress(b_decrypt_uuid);
        } else {
            uuid = ASCUtils.byteToString(b_decrypt_uuid);
        }

        if (!checkProductEffect(b_product_id)) {
            return null;
        }

        // An empty string is passed for the MAC.
        iBLEScanDevBean.setBLEDevBeanInfo(
                isBind, isShare, protocolVersion, ASCUtils.byteToString(b_product_id), b_product_id,
                uuid, "", isSupport5G, isProductKey, category, deviceType
        );

        return iBLEScanDevBean;
    }

    // rejects product ids that are all 0x00 or all 'F'
    private static boolean checkProductEffect(byte[] b_product) {
        // Null or empty arrays are rejected too. Only uniform arrays are rejected; for example, an
        // id with a single differing byte passes.
        if (b_product == null || b_product.length == 0) {
            return false;
        }
        byte[] b_zero = new byte[b_product.length];
        byte[] b_f = new byte[b_product.length];
        Arrays.fill(b_zero, (byte) 0x00);
        Arrays.fill(b_f, (byte) 0x46);
        if (Arrays.equals(b_product, b_zero) || Arrays.equals(b_product, b_f)) {
            return false;
        }
        return true;
    }
}
