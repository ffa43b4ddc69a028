/*
 * Formats ints and byte arrays as hex or text, using only static, independent methods. The
 * array-to-hex methods return "" for null or empty input, while toTrimmedString returns null.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.blelib.utils.WtUtil;

import java.nio.charset.Charset;
import java.util.Formatter;

public class HexFormatter {

    public static String toEvenLengthHex(int code) {
        // Negative codes produce eight lowercase digits of their two's complement; for example, -1
        // gives "ffffffff".
        String hexValue = Integer.toHexString(code);
        // Pad to an even number of hex digits
        if (hexValue.length() % 2 == 1) {
            // Pads to whole bytes; for example, 5 gives "05" and 0xABC gives "0abc".
            hexValue = '0' + hexValue;
        }
        return hexValue;
    }

    public static String bytesToString(byte[] byt){
        StringBuffer s = new StringBuffer();
        char[] b = new char[byt.length];
        for (int i = 0; i < byt.length; i++) {
            // Widens each signed byte to a char, so bytes from 0x80 up map to U+FF80 through
            // U+FFFF.
            b[i] = (char) byt[i];
        }
        s.append(b);
        return s.toString();
    }
    /**
     * method used to convert a byte array to a HexString
     **/
    public static String toHexString(byte[] bytes) {

        StringBuilder ret = new StringBuilder();
        if ((bytes != null) && (bytes.length > 0)) {
            for (int i = 0; i < bytes.length; i++) {
                // Appends each byte in WtUtil's rendering of the %02X pattern, with no separator
                // between bytes.
                ret.append(WtUtil.format("%02X", bytes[i]));
            }
        } else {
            return "";
        }

        return ret.toString();
    }

    /**
     * method used to convert a byte array to a separated HexString
     **/
    public static String toSeparatedHexString(byte[] bytes, String separator) {
        if ((bytes == null) || (bytes.length == 0)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);

        // The first byte is written before the loop so the separator only ever falls between
        // bytes; for example, {0x0A, 0xFF} with ":" gives "0A:FF".
        formatter.format("%02X", bytes[0]);

        for (int i = 1; i < bytes.length; i++) {
            // A null or empty separator yields plain concatenated hex.
            if (!TextUtils.isEmpty(separator)) {
                sb.append(separator);
            }
            // Formatter's %02X adds 256 to a negative byte, so 0xFF prints as "FF".
            formatter.format("%02X", bytes[i]);
        }

        formatter.flush();
        formatter.close();

        return sb.toString();
    }

    /**
     * method used to convert a byte array to a trimmed string;
     **/
    public static String toTrimmedString(byte[] bytes) {

        String trimmedString = null;

        if ((bytes != null) && (bytes.length > 0)) {
            trimmedString = new String(bytes, Charset.defaultCharset());
            // Uses the platform default charset, and trim strips every leading and trailing char
            // at or below U+0020, including NUL padding.
            trimmedString = trimmedString.trim();
        }

        return trimmedString;
    }
}
