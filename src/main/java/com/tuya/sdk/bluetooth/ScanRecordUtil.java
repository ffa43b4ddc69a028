/*
 * Walks a BLE advertisement as a chain of length, type and data structures and collects the
 * service UUIDs from the UUID-list structures, widening 16- and 32-bit UUIDs onto the Bluetooth
 * base UUID. Service data and manufacturer data are also read into local maps, but only the UUID
 * list is returned. Any parse exception makes the whole record yield null.
 */
package com.tuya.sdk.bluetooth;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScanRecordUtil {
    public static final int AD_COMPLETE_NAME = 9;
    public static final int AD_FLAGS = 1;
    public static final int AD_MANUFACTURER_DATA = 255;
    public static final int AD_SERVICE_DATA_128 = 33;
    public static final int AD_SERVICE_DATA_16 = 22;
    public static final int AD_SERVICE_DATA_32 = 32;
    public static final int AD_SHORT_NAME = 8;
    public static final int AD_TX_POWER = 10;
    public static final int AD_UUID128_COMPLETE = 7;
    public static final int AD_UUID128_INCOMPLETE = 6;
    public static final int AD_UUID16_COMPLETE = 3;
    public static final int AD_UUID16_INCOMPLETE = 2;
    public static final int AD_UUID32_COMPLETE = 5;
    public static final int AD_UUID32_INCOMPLETE = 4;
    /**
     * 16- and 32-bit UUIDs are added into the top 32 bits of this base's most significant half.
     */
    public static final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
    public static final String TAG = "ScanRecordUtil";
    public static final int UUID128_SIZE = 16;
    public static final int UUID16_SIZE = 2;
    public static final int UUID32_SIZE = 4;

    /**
     * Returns null for null input, for a record with no UUID-list structures, and for any record
     * that throws while parsing.
     */
    public static List<ParcelUuid> parseAdvertisement(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        int currentPos = 0;
        while (true) {
            try {
                if (currentPos >= bytes.length) {
                    break;
                }
                int typePos = currentPos + 1;
                // The length byte counts the type byte plus the data. A zero length ends the walk,
                // so trailing zero padding is skipped.
                int length = bytes[currentPos] & 255;
                if (length == 0) {
                    break;
                }
                int dataPos = typePos + 1;
                // Example: bytes 03 03 0F 18 give length 3, type 3, two data bytes, UUID 0x180F,
                // and the next structure at position 4.
                int dataLength = length - 1;
                int fieldType = bytes[typePos] & 255;
                int fieldLength = dataLength;
                switch (fieldType) {
                    case 1:
                        byte flagByte = bytes[dataPos];
                        break;
                    case 2:
                    case 3:
                        parseUuidList(bytes, dataPos, fieldLength, 2, serviceUuids);
                        break;
                    case 4:
                    case 5:
                        parseUuidList(bytes, dataPos, fieldLength, 4, serviceUuids);
                        break;
                    case 6:
                    case 7:
                        parseUuidList(bytes, dataPos, fieldLength, 16, serviceUuids);
                        break;
                    case 8:
                    case 9:
                        new String(copyRange(bytes, dataPos, fieldLength));
                        break;
                    case 10:
                        byte txPowerLevel = bytes[dataPos];
                        break;
                    default:
                        switch (fieldType) {
                            case AD_SERVICE_DATA_16 /* 22 */:
                            case AD_SERVICE_DATA_32 /* 32 */:
                            case AD_SERVICE_DATA_128 /* 33 */:
                                int serviceDataLength = 2;
                                if (fieldType == AD_SERVICE_DATA_32) {
                                    serviceDataLength = 4;
                                } else if (fieldType == AD_SERVICE_DATA_128) {
                                    serviceDataLength = 16;
                                }
                                // The first 2, 4 or 16 data bytes are the service UUID and the
                                // remainder is its data; a field shorter than the UUID makes
                                // copyRange throw, which ends the parse with null.
                                serviceData.put(toParcelUuid(copyRange(bytes, dataPos, serviceDataLength)), copyRange(bytes, dataPos + serviceDataLength, fieldLength - serviceDataLength));
                                break;
                            case 255:
                                // The company id is little-endian from the first two data bytes:
                                // 59 00 gives 0x0059, with the remaining bytes as data.
                                manufacturerData.put(((bytes[dataPos + 1] & 255) << 8) + (bytes[dataPos] & 255), copyRange(bytes, dataPos + 2, fieldLength - 2));
                                break;
                            default:
                                break;
                        }
                }
                // Advances by the declared length rather than by what was consumed, so unknown
                // types are skipped.
                currentPos = dataPos + fieldLength;
            } catch (Exception e) {
                MeshLogger.logError(TAG, "unable to parse scan record: " + Arrays.toString(bytes));
                return null;
            }
        }
        if (!serviceUuids.isEmpty()) {
            return serviceUuids;
        }
        return null;
    }

    /**
     * Reads consecutive UUIDs of uuidLengthBytes each while dataLength stays positive, and returns
     * the position just after the last one read.
     */
    public static int parseUuidList(byte[] bytes, int currentPos, int dataLength, int uuidLengthBytes, List<ParcelUuid> serviceUuids) {
        while (dataLength > 0) {
            serviceUuids.add(toParcelUuid(copyRange(bytes, currentPos, uuidLengthBytes)));
            currentPos += uuidLengthBytes;
            dataLength -= uuidLengthBytes;
        }
        return currentPos;
    }

    /**
     * Throws IndexOutOfBoundsException when the range runs past the array, and
     * NegativeArraySizeException for a negative length.
     */
    public static byte[] copyRange(byte[] bytes, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(bytes, start, result, 0, length);
        return result;
    }

    public static ParcelUuid toParcelUuid(byte[] bytes) {
        if (bytes != null) {
            int length = bytes.length;
            if (length != 2 && length != 4 && length != 16) {
                throw new IllegalArgumentException("uuidBytes length invalid - " + length);
            }
            if (length == 16) {
                // A 128-bit UUID is stored little-endian, so bytes 8 to 15 form the most
                // significant half and bytes 0 to 7 the least.
                ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                long msb = bb.getLong(8);
                long lsb = bb.getLong(0);
                return new ParcelUuid(new UUID(msb, lsb));
            }
            // Short UUIDs are assembled little-endian: 0F 18 gives 0x180F, which becomes
            // 0000180F-0000-1000-8000-00805F9B34FB.
            long shortUuid = length == 2 ? (bytes[0] & 255) + ((bytes[1] & 255) << 8) : (bytes[0] & 255) + ((bytes[1] & 255) << 8) + ((bytes[2] & 255) << 16) + ((bytes[3] & 255) << 24);
            long msb2 = BASE_UUID.getUuid().getMostSignificantBits() + (shortUuid << 32);
            long lsb2 = BASE_UUID.getUuid().getLeastSignificantBits();
            return new ParcelUuid(new UUID(msb2, lsb2));
        }
        throw new IllegalArgumentException("uuidBytes cannot be null");
    }
}
