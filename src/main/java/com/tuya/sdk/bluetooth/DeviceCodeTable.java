/*
 * Holds two arrays of three-letter codes: an 18-entry instance array and a 32-entry shared
 * constant in which TAS appears twice.
 */
package com.tuya.sdk.bluetooth;

public class DeviceCodeTable {
    public String[] codes = {"MLA", "RNE", "SNE", "POT", "CUN", "CAM", "KIW", "MYA", "DLI", "BLN", "DUA", "AUM", "LND", "BND", "KSA", "JAT", "BKK", "MOA"};
    public static final String[] CODE_TABLE = {"BLA", "ALP", "LYA", "HMA", "EVR", "TAS", "LIO", "TAS", "TAH", "DAV", "EVA", "VIE", "VTR", "VKY", "EML", "CLT", "VOG", "ELE", "ELS", "ANA", "SEA", "SPN", "GLK", "WLZ", "JNY", "PCT", "OXF", "AQM", "AKA", "OXP", "ASK", "KSA"};


}
