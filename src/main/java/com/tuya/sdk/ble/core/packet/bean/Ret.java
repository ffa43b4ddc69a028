/*
 * Decodes one received BLE frame held in raw into header fields and a typed response object in
 * reps. parse reads the first byte as a flag. When it is zero, the rest is plain data. Otherwise a
 * 16-byte IV and AES-CBC ciphertext follow; they are decrypted and split into sn, sn_ack, code,
 * length, payload and a CRC16 that must match before data is accepted. dataParse then picks a Reps
 * subclass by code and hands it data. raw must be set before parse, and every exception is printed
 * and swallowed, leaving reps as it was.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteHexFormatter;
import com.tuya.sdk.bluetooth.AesCbcCipher;
import com.tuya.sdk.bluetooth.ByteUtils2;
import com.tuya.sdk.bluetooth.ByteUtils3;
import com.tuya.sdk.bluetooth.Crc16;
import com.tuya.sdk.bluetooth.FunctionCode;
import com.tuya.smart.android.common.utils.L;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ret {
    public static final String TAG = "Ret";

    /**
     * reps starts as a plain Reps so callers and toString see a non-null object when parse fails
     * or code matches no branch.
     */
    public Ret() {
        reps = new Reps();
    }

    /**
     * key is only used by the encrypted branch. In the plaintext branch code is not read from the
     * frame, so dataParse dispatches on whatever code already holds.
     */
    public void parse(byte[] key) {
        try {
            //flag非0代表返回数据有加密
            flag = raw[0] & 0xff;

            if (flag == 0) {
                // Everything after the flag byte is data; a 5-byte raw yields 4 data bytes.
                data = ByteUtils2.copyLength(raw, 1, raw.length - 1);
            } else {
                // The IV sits at offsets 1 to 16 and the ciphertext runs from offset 17 to the
                // end, so a 49-byte raw gives 32 ciphertext bytes.
                iv = ByteUtils2.copyLength(raw, 1, 16);
                byte[] tmp = ByteUtils2.copyLength(raw, 17, raw.length - 17);

                byte[] cdata = AesCbcCipher.decrypt(key, iv, tmp);
                // The decrypted layout is a 12-byte header (4-byte sn, 4-byte sn_ack, 2-byte code,
                // 2-byte length), then length payload bytes, then a 2-byte CRC. Anything after the
                // CRC is ignored, and a length larger than what remains makes bb.get throw into
                // the catch below.
                ByteBuffer bb = ByteBuffer.wrap(cdata);
                byte[] snBys = new byte[4];
                byte[] sn_ackBys = new byte[4];
                byte[] codeBys = new byte[2];
                byte[] lengthBys = new byte[2];
                bb.get(snBys);
                bb.get(sn_ackBys);
                bb.get(codeBys);
                bb.get(lengthBys);
                sn = ByteUtils3.bytesToInt(snBys);
                sn_ack = ByteUtils3.bytesToInt(sn_ackBys);
                code = ByteUtils3.bytesToShort(codeBys);
                length = ByteUtils3.bytesToShort(lengthBys);
                byte[] dataBys = new byte[length];
                byte[] crc = new byte[2];
                bb.get(dataBys);
                bb.get(crc);
                // The CRC covers the four header fields and the payload in received order, but not
                // the CRC bytes themselves.
                List<byte[]> byteArrayList = new ArrayList<>();
                byteArrayList.add(snBys);
                byteArrayList.add(sn_ackBys);
                byteArrayList.add(codeBys);
                byteArrayList.add(lengthBys);
                byteArrayList.add(dataBys);
                byte[] c = Crc16.crc16(ByteUtils2.joinByteArrays(byteArrayList));
                if (Arrays.equals(crc, c)) {
                    L.i(TAG, "parse: crc success");
                } else {
                    L.d(TAG, "parse: crc fail" + "    crc = " +
                            ByteHexFormatter.toHexString(c) + ", receive crc = "
                            + ByteHexFormatter.toHexString(crc));
                    // On mismatch nothing further is assigned, so data keeps its earlier value and
                    // dataParse never runs.
                    return;
                }
                data = dataBys;
            }
            // Runs for both branches, so plaintext frames are also turned into a typed response.
            dataParse();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A code with no branch leaves reps untouched. Codes 28 and 33 both give SendWiFiInfoRep, and
     * 64 and 65 give SimpleRep. In the pairs 2/39, 32769/32774 and 32771/32775 the second code
     * passes 4 to the constructor; for TimeDpsReportRep this selects the version-4 layout.
     */
    private void dataParse() {
        if (code == 0) {
            reps = new DeviceInfoRep();
            reps.parseRep(data);
        } else if (code == 1) {
            reps = new PairRep();
            reps.parseRep(data);
        } else if (code == 5) {
            reps = new UnbindRep();
            reps.parseRep(data);
        } else if (code == 6) {
            reps = new ResetRep();
            reps.parseRep(data);
        } else if (code == 2) {
            reps = new DpsSendRep();
            reps.parseRep(data);
        } else if (code == 39) {
            reps = new DpsSendRep(4);
            reps.parseRep(data);
        } else if (code == 3) {
            reps = new DeviceStatusSendRep();
            reps.parseRep(data);
        } else if (code == 32769) {
            reps = new DpsReportRep();
            reps.parseRep(data);
        } else if (code == 32785) {
            reps = new Time1ReqRep();
            reps.parseRep(data);
        } else if (code == 32786) {
            reps = new Time2ReqRep();
            reps.parseRep(data);
        } else if (code == 12) {
            reps = new OTAStartRep();
            reps.parseRep(data);
        } else if (code == 13) {
            reps = new OTAFileRep();
            reps.parseRep(data);
        } else if (code == 14) {
            reps = new OTAOffsetRep();
            reps.parseRep(data);
        } else if (code == 15) {
            reps = new OTASendRep();
            reps.parseRep(data);
        } else if (code == 16) {
            reps = new OTAResultRep();
            reps.parseRep(data);
        } else if (code == 32772) {
            reps = new StatusDpsReportRep();
            reps.parseRep(data);
        } else if (code == 32773) {
            reps = new StatusTimeDpsReportRep();
            reps.parseRep(data);
        } else if (code == 32771) {
            reps = new TimeDpsReportRep();
            reps.parseRep(data);
        } else if (code == 20) {
            reps = new UnbindForceRep();
            reps.parseRep(data);
        } else if (code == 33) {
            reps = new SendWiFiInfoRep();
            reps.parseRep(data);
        } else if (code == 34) {
            reps = new WiFiConfigResultRep();
            reps.parseRep(data);
        } else if (code == 35) {
            reps = new DataTransferRep();
            reps.parseRep(data);
        } else if (code == 21) {
            reps = new SecurityAuth1Rep();
            reps.parseRep(data);
        } else if (code == 22) {
            reps = new SecurityAuth2Rep();
            reps.parseRep(data);
        } else if (code == 23) {
            reps = new SecurityAuth3Rep();
            reps.parseRep(data);
        } else if (code == 32774) {
            reps = new DpsReportRep(4);
            reps.parseRep(data);
        } else if (code == 32775) {
            reps = new TimeDpsReportRep(4);
            reps.parseRep(data);
        } else if (code == 27) {
            reps = new SendDevActivateInfoRep();
            reps.parseRep(data);
        } else if (code == 28) {
            reps = new SendWiFiInfoRep();
            reps.parseRep(data);
        } else if (code == 26) {
            reps = new WiFiDevInfoRep();
            reps.parseRep(data);
        } else if (code == 30) {
            reps = new DeviceNetStatusRep();
            reps.parseRep(data);
        } else if (code == 64 || code == 65) {
            reps = new SimpleRep();
            reps.parseRep(data);
        } else if (code == 7) {
            reps = new BigDataSummaryRep();
            reps.parseRep(data);
        } else if (code == 8) {
            reps = new BulkDataSummaryRep();
            reps.parseRep(data);
        } else if (code == 9) {
            reps = new BulkDataRep();
            reps.parseRep(data);
        } else if (code == 10) {
            reps = new BigDataClearRep();
            reps.parseRep(data);
        }
    }

    @Override
    public String toString() {
        // code is shown through FunctionCode's name lookup and data as hex, so the output depends
        // on data being set.
        return "Ret{" +
                "version=" + version +
                ", code=" + FunctionCode.getFunctionName(code) +
                ", sn_ack=" + sn_ack +
                ", sn=" + sn +
                ", length=" + length +
                ", flag=" + flag +
                ", reps=" + reps +
                "\n, data=" + ByteHexFormatter.toHexString(data) +
                '}';
    }

    public Reps reps;

    /**
     * The full frame including the flag byte; it must be assigned before parse.
     */
    public byte[] raw;
    public int version;
    public int code;
    public int sn_ack;
    public int sn;
    public byte[] data;
    /**
     * Only set on the encrypted path.
     */
    public byte[] iv;
    /**
     * Payload length from the decrypted header; the plaintext path does not set it.
     */
    public int length;
    public int flag;
}
