/*
 * Holds two tables of three-letter codes; REGION_CODES is one shared array, while codes is a fresh
 * array built for each instance.
 */
package com.tuya.sdk.bluetooth;

public class CountryCodes {
    /**
     * final fixes only the reference, so elements can still be reassigned; TAS appears twice here.
     */
    public static final String[] REGION_CODES = {"BLA", "ALP", "LYA", "HMA", "EVR", "TAS", "LIO", "TAS", "TAH", "DAV", "EVA", "VIE", "VTR", "VKY", "EML", "CLT", "VOG", "ELE", "ELS", "ANA", "SEA", "SPN", "GLK", "WLZ", "JNY", "PCT", "OXF", "AQM", "AKA", "OXP", "ASK", "KSA"};
    public String[] codes = {"MLA", "RNE", "SNE", "POT", "CUN", "CAM", "KIW", "MYA", "DLI", "BLN", "DUA", "AUM", "LND", "BND", "KSA", "JAT", "BKK", "MOA"};
}
