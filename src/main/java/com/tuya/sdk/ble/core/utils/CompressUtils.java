/*
 * Packs strings of digits and ASCII letters into 6 bits per character and unpacks them again.
 * compress maps '0'-'9' to 0-9, 'a'-'z' to 10-35 and 'A'-'Z' to 36-61, joins the 6-bit codes and
 * pads the tail with 1 bits to a whole byte. uncompress reads the bytes as a bit string in 6-bit
 * groups and maps each back. Padding is 0, 2, 4 or 6 bits. Six bits read as 63 and shorter tails
 * are skipped, so round trips restore the text.
 */
package com.tuya.sdk.ble.core.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class CompressUtils {

    /**
     * 每6位解码为一个字符（0-9, a-z, A-Z）
     */
    public static String uncompress(byte[] BLEManufacturerData){
        if (BLEManufacturerData == null || BLEManufacturerData.length == 0){
            return "";
        }
        // Signum 1 treats the bytes as an unsigned magnitude, so a leading 0x80 is not read as
        // negative.
        BigInteger bigIntbgi = new BigInteger(1, BLEManufacturerData);
        String radix_2 = bigIntbgi.toString(2);
        // toString(2) drops leading zeros, so they are restored to exactly length*8 bits, e.g.
        // {0x05} gives "101" plus five zeros, "00000101".
        int fill = BLEManufacturerData.length * 8 - radix_2.length();
        if (fill > 0){
            StringBuilder fillsb = new StringBuilder(radix_2);
            for (int i = 0; i < fill; i++) {
                fillsb.insert(0, "0");
            }
            radix_2 = fillsb.toString();
        }

        StringBuilder sb = new StringBuilder();
        int length = radix_2.length();
        for (int i = 0; i < length; ) {
            int start = i;
            int end = i+6;
            // A tail shorter than 6 bits, such as the 2 or 4 pad bits, is ignored.
            if (end > length){
                break;
            }
            String per = radix_2.substring(start, end);
            i = end;
            int value = Integer.parseInt(per, 2);
            // Values 62 and 63 match no branch and append nothing, which is how a 6-bit all-ones
            // pad disappears.
            if (value < 10) {
                sb.append(value);
            }else if (value < 36) {
                char temp = (char)('a' + value - 10);
               sb.append(temp);
            }else if (value < 62) {
                char temp = (char)( 'A' + value - 10 - 26);
                sb.append(temp);
            }
        }

        return sb.toString();
    }

    /**
     * 每个字符（0-9, a-z, A-Z）编码为6位，末尾以1补齐到整字节
     */
    public static byte[] compress(String mac){
        if (TextUtils.isEmpty(mac)){
            return new byte[0];
        }
        StringBuilder allSb = new StringBuilder();
        for (int i = 0; i < mac.length(); i++) {
            char bChar = mac.charAt(i);
            int index = 0;
            // Any other character keeps index 0 and decodes back as '0'.
            if (bChar >='0'  && bChar <='9') {
                index = bChar - '0';
            }else if (bChar >='a'  && bChar <='z') {
                index = bChar - 'a' + 10;
            }else if (bChar >='A'  && bChar <='Z') {
                index = bChar - 'A' + 10 + 26;
            }
            String bValue = Integer.toBinaryString(index);
            StringBuilder sb = new StringBuilder(bValue);
            // Left-pads the binary code to 6 bits, e.g. 'b' gives index 11, "1011", then "001011".
            for (int j = sb.length(); j < 6; j++) {
                sb.insert(0, "0");
            }
            allSb.append(sb.toString());
        }
        int lg = allSb.toString().length();
        int fill = 0;
        // Example: 3 characters give 18 bits, 18 % 8 = 2, so 6 one-bits are added to reach 24.
        if ((lg % 8) != 0){
            fill = 8 - lg % 8;
        }

        for (int i = 0; i < fill; i++) {
            allSb.append("1");
        }
        lg = allSb.toString().length();
        List<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i < lg; i = i + 8) {
            String temp = allSb.substring(i, i+8);
            // Each 8-bit group becomes hex, with a leading zero added for odd length, e.g.
            // "00000101" gives "5", then "05", so TByteUtil gets whole byte pairs.
            String hexTemp = Integer.toHexString(Integer.parseInt(temp,2));
            if (hexTemp.length()%2 != 0){
                hexTemp = "0"+hexTemp;
            }
            byte[] bTemp = TByteUtil.hexStringToBytes(hexTemp);
            list.add(bTemp);
        }
        return ByteUtil.mergeByteList(list);
    }

}
