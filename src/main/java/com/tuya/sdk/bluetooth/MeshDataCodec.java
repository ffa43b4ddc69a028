/*
 * Packs and unpacks compact hex records: encodeRecords squeezes 13-byte groups into 4-byte records
 * behind a 2-byte header, and decodeRecords expands them back into 13-byte groups.
 * encodeSingleRecord and decodeSingleRecord handle one record with a different bit layout. Every
 * method works on hex strings, keeps no state and returns "" when any step throws.
 */
package com.tuya.sdk.bluetooth;

import java.nio.ByteBuffer;

public class MeshDataCodec {
    public static String encodeRecords(String rawData) {
        try {
            byte[] byteArray = ByteUtils6.hexToBytes(rawData);
            byte firstByte = byteArray[0];
            // Input is one leading byte followed by whole 13-byte groups; leftover bytes are
            // ignored, so 28 bytes give count 2.
            int count = (byteArray.length - 1) / 13;
            ByteBuffer buffer = ByteBuffer.allocate(2 + count * 4);
            byte[][] records = new byte[count][];

            int g = 0;
            int h = 0;
            for (int i = 0; i < count; i++) {
                int startIdx = 1 + i * 13;
                // g and h come from the first group only, and no group's first byte is ever read.
                if (i == 0) {
                    g = byteArray[startIdx + 1] & 0xFF;
                    h = byteArray[startIdx + 2] & 0xFF;
                }

                int a1 = ByteUtils7.bytesToInt(new byte[]{byteArray[startIdx + 3], byteArray[startIdx + 4]});
                int a2 = ByteUtils7.bytesToInt(new byte[]{byteArray[startIdx + 5], byteArray[startIdx + 6]});
                int a3 = ByteUtils7.bytesToInt(new byte[]{byteArray[startIdx + 7], byteArray[startIdx + 8]});
                int b1 = ByteUtils7.bytesToInt(new byte[]{byteArray[startIdx + 9], byteArray[startIdx + 10]});
                int b2 = ByteUtils7.bytesToInt(new byte[]{byteArray[startIdx + 11], byteArray[startIdx + 12]});

                byte[] recordBytes = new byte[4];
                // With b1 and b2 both zero the record keeps a1-a3 and sets bit 7; otherwise it
                // keeps b1 and b2 and leaves byte 3 zero. Only 9 bits of a1 and 10 bits of each
                // other value survive. Example: a1=0x123, a2=0x200, a3=0x001 give 98 23 00 01.
                if (b1 == 0 && b2 == 0) {
                    recordBytes[0] = (byte) (0x80 | (((a1 >> 8) & 0x01) << 4) | (((a2 >> 8) & 0x03) << 2) | ((a3 >> 8) & 0x03));
                    recordBytes[1] = (byte) (a1 & 0xFF);
                    recordBytes[2] = (byte) (a2 & 0xFF);
                    recordBytes[3] = (byte) (a3 & 0xFF);
                } else {
                    recordBytes[0] = (byte) (0x00 | (((b1 >> 8) & 0x03) << 2) | ((b2 >> 8) & 0x03));
                    recordBytes[1] = (byte) (b1 & 0xFF);
                    recordBytes[2] = (byte) (b2 & 0xFF);
                }
                records[i] = recordBytes;
            }

            // Header byte 0 puts the leading byte's low nibble in its high nibble and h's low two
            // bits at bits 2-3; byte 1 is g's low 7 bits. A leading 0x03 with g=0x64 and h=1 gives
            // 34 64.
            byte otherByte = (byte) (((firstByte & 0x0F) << 4) | ((h & 0x03) << 2));
            byte lastByte = (byte) (g & 0x7F);
            buffer.put(new byte[]{otherByte, lastByte});
            for (int i = 0; i < count; i++) {
                buffer.put(records[i]);
            }
            return ByteUtils6.toHexString(buffer.array());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decodeRecords(String encodedData) {
        try {
            byte[] encodedBytes = ByteUtils6.hexToBytes(encodedData);
            // The output starts with the header's high nibble as two hex digits, so 34 64 gives
            // "03", with h=1 and g=0x64.
            String formattedResult = String.format("%02x", (encodedBytes[0] >> 4) & 0x0F);
            int index = (encodedBytes[0] >> 2) & 0x3;
            int index2 = encodedBytes[1] & 0x7F;
            // Each 4-byte block after the header becomes a 13-byte group: g twice, h, then five
            // 4-digit values. A partial trailing block makes arraycopy throw, so the whole result
            // is "".
            for (int i = 0; 2 + (i * 4) < encodedBytes.length; i++) {
                byte[] recordBytes = new byte[4];
                System.arraycopy(encodedBytes, 2 + (i * 4), recordBytes, 0, 4);
                System.out.println(i + ": " + ByteUtils6.toHexString(recordBytes));

                String a1;
                int isExtendBitOn = (recordBytes[0] >> 7) & 0x1;
                // Bit 7 clear means the record carries b1 and b2, so a1-a3 decode as zero; bit 7
                // set means the reverse.
                if (isExtendBitOn == 0) {
                    int a = ((recordBytes[0] >> 2) & 0x03) << 8 | recordBytes[1] & 0xFF;
                    int b = (recordBytes[0] & 0x03) << 8 | recordBytes[2] & 0xFF;
                    a1 = String.format("%02x%02x%02x%04x%04x%04x%04x%04x", index2, index2, index, 0, 0, 0, a, b);
                } else {
                    int a = ((recordBytes[0] >> 4) & 0x01) << 8 | recordBytes[1] & 0xFF;
                    int b = ((recordBytes[0] >> 2) & 0x03) << 8 | recordBytes[2] & 0xFF;
                    int c = (recordBytes[0] & 0x03) << 8 | recordBytes[3] & 0xFF;
                    a1 = String.format("%02x%02x%02x%04x%04x%04x%04x%04x", index2, index2, index, a, b, c, 0, 0);
                }
                formattedResult += a1;
            }

            return formattedResult;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String encodeSingleRecord(String rawData) {
        try {
            // The first character is read as a decimal digit and only its low bit is kept,
            // becoming flag bit 7.
            int i = Integer.parseInt(rawData.substring(0, 1));
            byte[] recordBytes = ByteUtils6.hexToBytes(rawData.substring(1));

            int a1 = ByteUtils7.bytesToInt(new byte[]{recordBytes[0], recordBytes[1]});
            int a2 = ByteUtils7.bytesToInt(new byte[]{recordBytes[2], recordBytes[3]});
            int a3 = ByteUtils7.bytesToInt(new byte[]{recordBytes[4], recordBytes[5]});

            byte[] encodedBytes = new byte[4];
            // This layout puts a1's ninth bit at bit 6, not bit 4 as encodeRecords does, so
            // decodeRecords would not read it back. Flag 1 with a1=0x123, a2=0x200, a3=0x001 gives
            // C8 23 00 01.
            encodedBytes[0] = (byte) (((i & 0x01) << 7) | (((a1 >> 8) & 0x01) << 6) | (((a2 >> 8) & 0x03) << 2) | ((a3 >> 8) & 0x03));
            encodedBytes[1] = (byte) (a1 & 0xFF);
            encodedBytes[2] = (byte) (a2 & 0xFF);
            encodedBytes[3] = (byte) (a3 & 0xFF);

            return ByteUtils6.toHexString(encodedBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decodeSingleRecord(String encodedData) {
        try {
            byte[] encodedBytes = ByteUtils6.hexToBytes(encodedData);

            // The output is one flag digit and five 4-digit values, the last two always zero: C8
            // 23 00 01 gives "1" followed by 0123, 0200, 0001, 0000, 0000.
            String decoded = "" + String.format("%01x", (encodedBytes[0] >> 7) & 0x01);

            int a = ((encodedBytes[0] >> 6) & 0x01) << 8 | encodedBytes[1] & 0xFF;
            int b = ((encodedBytes[0] >> 2) & 0x03) << 8 | encodedBytes[2] & 0xFF;
            int c = (encodedBytes[0] & 0x03) << 8 | encodedBytes[3] & 0xFF;

            decoded += String.format("%04x%04x%04x%04x%04x", a, b, c, 0, 0);
            return decoded;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes a fixed sample and prints it; args are ignored.
     */
    public static void testEncodeDecode(String... args) {
        String rawData = decodeRecords("00648f00e8e88ff8e8e8");
        System.out.println("rawData:" + rawData);
    }
}
