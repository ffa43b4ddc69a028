/*
 * Holds two fixed arrays of three-letter prefixes used as connection-limit filters; only the first
 * is public and static, and the second is a private per-instance array.
 */
package com.tuya.sdk.ble.core.connect;

public class PhoneConnectSet {
    // 连接限制的过滤前缀
    public static final String[] connectLimit7Filter = new String[]{"BLA", "ALP", "LYA", "HMA", "EVR", "TAS", "LIO", "TAS", "TAH"
            , "DAV", "EVA", "VIE", "VTR", "VKY", "EML", "CLT", "VOG", "ELE", "ELS", "ANA", "SEA", "SPN", "GLK", "WLZ", "JNY", "PCT", "OXF"
            , "AQM", "AKA", "OXP", "ASK", "KSA"};
    private String[] connectLimit3Filter = new String[]{"MLA","RNE","SNE","POT","CUN","CAM","KIW","MYA","DLI","BLN","DUA","AUM","LND"
            ,"BND","KSA","JAT","BKK","MOA"};


}
