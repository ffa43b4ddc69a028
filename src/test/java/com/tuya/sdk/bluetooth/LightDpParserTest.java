package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tuya.sdk.bluemesh.mesh.parse.ITuyaMeshParse;
import com.tuya.sdk.bluemesh.mesh.utils.ParseMeshUtils;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M5 (classic mesh lights): a light's dps become the mesh commands that a group or a single node
 * gets; only the scene dps can be queried.
 */
@RunWith(RobolectricTestRunner.class)
public class LightDpParserTest {

    @After
    public void tearDown() {
        // The vendor ids live in a system property, which would otherwise carry into later tests.
        System.clearProperty(ParseMeshUtils.LIGHT_VENDOR_IDS);
    }

    @Test
    public void m5_lightDpsBecomeGroupAndNodeCommands() {
        // Set before the parser is looked up; the value is the first four characters of the id
        // passed below.
        System.setProperty(ParseMeshUtils.LIGHT_VENDOR_IDS, "1508");
        ITuyaMeshParse parser = ParseMeshUtils.getTuyaMeshParse("15080101");

        DpsParseBean group = parser.sendGroupParse("{\"1\":true}");
        assertEquals((byte) 0xD0, group.getOpCode());
        assertArrayEquals(new byte[]{0x01, 0x00, 0x01}, group.getParams());
        assertArrayEquals(new byte[]{0x00, 0x00, 0x00}, parser.sendParse("{\"1\":false}").getParams());
        // A work mode (106) sets the mode bit of the mask, not the value bit.
        assertArrayEquals(new byte[]{0x09, 0, 0, 0, 0, 0, 0, 0x02, 0x02},
                parser.sendGroupParse("{\"106\":2}").getParams());

        DpsParseBean scene = parser.getQueryCommand("112");
        assertEquals((byte) 0xEA, scene.getOpCode());
        assertArrayEquals(new byte[]{0x10, 0x01, 0x03}, scene.getParams());
        // Dp 120 has no query command; only the scene dps can be queried.
        assertNull(parser.getQueryCommand("120"));
    }
}
