/*
 * Walks advertising data as a chain of length-type-data structures and files the types it knows
 * into a list and two maps. Any structure that runs past the end makes the whole parse return null
 * rather than a partial record. Nothing changes after parsing; callers only read the results.
 */
package com.tuya.sdk.sigmesh.bean;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The advertising data of a scan (Core Specification, Supplement part A): its service UUIDs,
 * service data and manufacturer data, parsed from the raw bytes.
 */
public class ScanRecord {

    /**
     * Suffix of the Bluetooth base UUID; a 16-bit UUID becomes a full one when written as eight
     * hex digits in front of it.
     */
    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
    private final SparseArray<byte[]> manufacturerData = new SparseArray<>();
    private String deviceName;
    private byte[] bytes;

    /** The record of the bytes, or null when they are not well-formed advertising data. */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ScanRecord record = new ScanRecord();
        record.bytes = bytes;
        int i = 0;
        try {
            while (i < bytes.length) {
                // The length byte counts the type byte plus the data, so dataLength is length - 1,
                // and i + length, with i now on the type byte, lands on the next length byte: for
                // 02 01 06, length 2 moves i from 1 to 3.
                int length = bytes[i++] & 0xFF;
                // A zero length marks padding at the end, so parsing stops there.
                if (length == 0) {
                    break;
                }
                int type = bytes[i] & 0xFF;
                int start = i + 1;
                int dataLength = length - 1;
                switch (type) {
                    case 0x02:
                    case 0x03:
                        // Only whole UUIDs are read; a trailing odd byte is skipped.
                        for (int j = 0; j + 1 < dataLength; j += 2) {
                            record.serviceUuids.add(uuid16(bytes, start + j));
                        }
                        break;
                    case 0x06:
                    case 0x07:
                        for (int j = 0; j + 15 < dataLength; j += 16) {
                            record.serviceUuids.add(uuid128(bytes, start + j));
                        }
                        break;
                    case 0x08:
                    case 0x09:
                        // Decoded with the platform default charset; a later name structure
                        // overwrites an earlier one.
                        record.deviceName = new String(bytes, start, dataLength);
                        break;
                    case 0x16:
                        // The first two data bytes are the 16-bit service UUID and the rest its
                        // data; a repeated UUID overwrites the earlier entry.
                        record.serviceData.put(uuid16(bytes, start), copy(bytes, start + 2, dataLength - 2));
                        break;
                    case 0xFF:
                        // The company identifier is little-endian; data shorter than two bytes
                        // gives a negative copy length, which is caught below.
                        int company = (bytes[start] & 0xFF) | ((bytes[start + 1] & 0xFF) << 8);
                        record.manufacturerData.put(company, copy(bytes, start + 2, dataLength - 2));
                        break;
                    default:
                        break;
                }
                i += length;
            }
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            return null;
        }
        return record;
    }

    /** The raw advertising data the record was read from. */
    public byte[] getBytes() {
        return bytes;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerData.get(manufacturerId);
    }

    public String getDeviceName() {
        return deviceName;
    }

    private static ParcelUuid uuid16(byte[] b, int offset) {
        // Little-endian: bytes 0x28, 0x18 give 0x1828 and so 00001828-0000-1000-8000-00805f9b34fb.
        int value = (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
        return new ParcelUuid(UUID.fromString(String.format("%08x", value) + BASE_UUID));
    }

    private static ParcelUuid uuid128(byte[] b, int offset) {
        long msb = 0;
        long lsb = 0;
        // The 16 bytes arrive least significant first, so bytes 15 down to 8 form the high half
        // and 7 down to 0 the low half.
        for (int k = 15; k >= 8; k--) {
            msb = (msb << 8) | (b[offset + k] & 0xFF);
        }
        for (int k = 7; k >= 0; k--) {
            lsb = (lsb << 8) | (b[offset + k] & 0xFF);
        }
        return new ParcelUuid(new UUID(msb, lsb));
    }

    private static byte[] copy(byte[] b, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(b, offset, out, 0, length);
        return out;
    }
}
