/*
 * Builds timestamped log lines and per-day, per-address file names for three kinds of log (config,
 * batch, upgrade) and hands both to one shared BleLogCallback, which does the actual writing.
 * Nothing is emitted until a callback has been set, so messages logged before then are dropped.
 */
package com.tuya.sdk.ble;

import com.tuya.smart.android.ble.api.BleLogCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BusinessLog {

    /**
     * Created eagerly, and the private constructor keeps it the only instance, so every caller
     * shares one callback.
     */
    public static final BusinessLog mInstance = new BusinessLog();
    private static final String SUFFIX_TXT = ".txt";
    private SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm:ss");

    private BleLogCallback callback;

    private BusinessLog() {
    }

    public void setCallback(BleLogCallback callback) {
        this.callback = callback;
    }

    /**
     * The line becomes "[MM-dd HH:mm:ss]" + log + newline and the file
     * "ble_<yyyy-MM-dd>_<address>.txt"; the batch and upgrade methods differ only in the file
     * prefix.
     */
    public void saveConfigLog(String address, String log) {
        String nLog = "[" + time.format(new Date()) + "]" + log + "\n";
        String fileName = "ble_" + dayDateFormat.format(new Date()) + "_" +address + SUFFIX_TXT;
        onLogPrint(fileName, nLog);
    }

    public void saveBatchLog(String address, String log) {
        String nLog = "[" + time.format(new Date()) + "]" + log + "\n";
        String fileName = "channel_" + dayDateFormat.format(new Date()) + "_" +address + SUFFIX_TXT;
        onLogPrint(fileName, nLog);
    }

    public void saveUpgradeLog(String address, String log) {
        String nLog = "[" + time.format(new Date()) + "]" + log + "\n";
        String fileName = "upgrade_" + dayDateFormat.format(new Date()) + "_" + address + SUFFIX_TXT;
        onLogPrint(fileName, nLog);
    }

    private void onLogPrint(String fileName, String msg) {
        if (callback != null) {
            callback.onLogPrint(fileName, msg);
        }
    }

}
