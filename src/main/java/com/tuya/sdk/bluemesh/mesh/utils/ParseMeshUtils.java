package com.tuya.sdk.bluemesh.mesh.utils;

import com.tuya.sdk.bluemesh.mesh.parse.ActionParse;
import com.tuya.sdk.bluemesh.mesh.parse.AdapterParse;
import com.tuya.sdk.bluemesh.mesh.parse.ITuyaMeshParse;
import com.tuya.sdk.bluemesh.mesh.parse.SensorParse;
import com.tuya.sdk.bluetooth.LightDpParser;

import java.util.Arrays;

/**
 * Product categories of mesh devices and the dp parser of each.
 */
public class ParseMeshUtils {

    /**
     * The code gives no vendor ids of its action and sensor devices: they are the settings
     * tuya.mesh.parse.action and tuya.mesh.parse.sensor (system properties, comma-separated
     * four-character vendor ids). Any other vendor id gets the parser that handles nothing.
     */
    public static final String ACTION_VENDOR_IDS = "tuya.mesh.parse.action";
    public static final String SENSOR_VENDOR_IDS = "tuya.mesh.parse.sensor";
    /** Lights (LightDpParser), as the two above. */
    public static final String LIGHT_VENDOR_IDS = "tuya.mesh.parse.light";

    /** The main (first four-character) part of a device's category; a shorter one as it is. */
    public static String getDeviceMainVenderId(String vendorId) {
        // A null id, or one of up to four characters, is its own main part; "ab12cd" gives "ab12".
        if (vendorId == null || vendorId.length() <= 4) {
            return vendorId;
        }
        return vendorId.substring(0, 4);
    }

    /** The dp parser of a vendor id (or a category, by its main part). */
    public static ITuyaMeshParse getTuyaMeshParse(String vendorId) {
        String main = getDeviceMainVenderId(vendorId);
        // An id listed in more than one setting gets the first match: action, then sensor, then
        // light.
        if (isListed(ACTION_VENDOR_IDS, main)) {
            return new ActionParse();
        } else if (isListed(SENSOR_VENDOR_IDS, main)) {
            return new SensorParse();
        } else if (isListed(LIGHT_VENDOR_IDS, main)) {
            return new LightDpParser();
        }
        return new AdapterParse();
    }

    private static boolean isListed(String setting, String vendorId) {
        String ids = System.getProperty(setting, "");
        // Compared without case; with the setting unset no id is listed, and entries are not
        // trimmed, so " ab12" does not match "ab12".
        return vendorId != null && Arrays.asList(ids.toLowerCase().split(",")).contains(vendorId.toLowerCase());
    }
}
