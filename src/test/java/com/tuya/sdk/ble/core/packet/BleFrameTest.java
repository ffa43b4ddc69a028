package com.tuya.sdk.ble.core.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.SimpleRep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * B6: v2/v3 BLE frames built by TuyaDataPacket and Packer, read back by PackReceiver into Ret and its Rep.
 */
@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * Two dps, each as id, type, length, data: dp 1 type 1 with 1; dp 2 type 2 with 0,0,0,25.
     */
    private static final byte[] DPS = {1, 1, 1, 1, 2, 2, 4, 0, 0, 0, 25};

    private static Ret receive(byte[] command) {
        byte[] encrypted = TuyaDataPacket.packetData(KEY, SecurityFlag.FLAG_4_KEY4, null, command);
        // Must give more than one frame so that reassembly is exercised; version 3 comes back as
        // ret.version.
        byte[][] frames = Packer.packet(3, encrypted, encrypted.length);
        assertTrue(frames.length > 1);
        // Only FLAG_4_KEY4 gets a key; any other flag gets null.
        PackReceiver receiver = new PackReceiver(flag -> flag == SecurityFlag.FLAG_4_KEY4 ? KEY : null);
        Ret ret = null;
        for (int i = 0; i < frames.length; i++) {
            ret = receiver.parseDataReceived(frames[i]);
            if (i < frames.length - 1) {
                // Every frame but the last returns null until the message is complete.
                assertNull(ret);
            }
        }
        return ret;
    }

    /** B6: a dp report (code 0x8001) built, split into frames, reassembled, decrypted and parsed. */
    @Test
    public void dpReportFrameRoundTrip() {
        Ret ret = receive(TuyaDataPacket.commandGenerate(7, 0, 0x8001, DPS, DPS.length));

        assertEquals(3, ret.version);
        assertEquals(7, ret.sn);
        assertEquals(0x8001, ret.code);
        assertTrue(ret.reps instanceof DpsReportRep);
        assertTrue(ret.reps.success());
        BLEDpBean second = ((DpsReportRep) ret.reps).bleDpResponseBean.getDpList().get(1);
        assertEquals(2, second.getId());
        assertEquals(2, second.getType());
        assertArrayEquals(new byte[]{0, 0, 0, 25}, second.getData());
    }

    /** B6: a frame whose CRC does not match its content is refused. */
    @Test
    public void badCrcIsRefused() {
        byte[] command = TuyaDataPacket.commandGenerate(7, 0, 0x8001, DPS, DPS.length);
        // Flipping bits in the command's last byte makes its CRC disagree with its content.
        command[command.length - 1] ^= 0x55;
        Ret ret = receive(command);

        // A refused frame still gives a Ret, so callers check reps.success(), not null.
        assertNull(ret.data);
        assertFalse(ret.reps.success());
    }

    /** B6: the OTA file reply gives what the device already holds. */
    @Test
    public void otaFileReply() {
        // The 1,0 read big-endian gives 256, and the last four bytes give CRC 0x12345678.
        byte[] data = {0, 0, 0, 0, 1, 0, 0x12, 0x34, 0x56, 0x78};
        Ret ret = receive(TuyaDataPacket.commandGenerate(9, 3, 13, data, data.length));

        OTAFileRep rep = (OTAFileRep) ret.reps;
        assertEquals(0, rep.state);
        assertEquals(256, rep.alreadyLength);
        assertEquals(0x12345678, rep.alreadyCRC32);
    }

    /** B6: the v4 replies the protocol delegate waits for come back as their Rep: Wi-Fi info (28), zigbee activation (64). */
    @Test
    public void v4ActivationReplies() {
        // A status byte of 0 reads as status true.
        byte[] ok = {0};
        assertTrue(((SendWiFiInfoRep) receive(TuyaDataPacket.commandGenerate(3, 1, 28, ok, 1)).reps).status);
        assertTrue(((SimpleRep) receive(TuyaDataPacket.commandGenerate(4, 2, 64, ok, 1)).reps).status);
    }
}
