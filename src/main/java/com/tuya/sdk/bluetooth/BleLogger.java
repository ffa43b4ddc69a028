/*
 * Formats BLE, channel and upgrade log lines with a timestamp and passes each line, with a
 * per-day, per-device file name, to one registered callback. The shared INSTANCE holds that
 * callback and the two date formats that all three log methods use.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.ble.api.BleLogCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BleLogger {
    public static final BleLogger INSTANCE=new BleLogger();
    public static final String FILE_EXTENSION=".txt";
    /**
     * This is the only receiver of log output; while it is null, each log call builds its strings
     * and then drops them.
     */
    public BleLogCallback callback;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    public BleLogger() {
        this.dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        this.timeFormat=new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    }

    public void setCallback(BleLogCallback callback) {
        this.callback=callback;
    }

    /**
     * The file name has the form ble_<yyyy-MM-dd>_<deviceId>.txt and the line has the form [MM-dd
     * HH:mm:ss.SSS]content followed by a newline, so all of one device's lines for a day share one
     * name.
     */
    public void logBle(String deviceId, String content) {
        String timestamp="["+ this.timeFormat.format(new Date())+"]"+content+"\n";
        String fileName="ble_"+ this.dateFormat.format(new Date())+"_"+deviceId+".txt";
        if (this.callback!=null) {
            this.callback.onLogPrint(fileName,timestamp);
        }
    }

    public void logChannel(String deviceId, String content) {
        String timestamp="["+ this.timeFormat.format(new Date())+"]"+content+"\n";
        String fileName="channel_"+ this.dateFormat.format(new Date())+"_"+deviceId+".txt";
        if (this.callback!=null) {
            this.callback.onLogPrint(fileName,timestamp);
        }
    }

    public void logUpgrade(String deviceId, String content) {
        String timestamp="["+ this.timeFormat.format(new Date())+"]"+content+"\n";
        String fileName="upgrade_"+ this.dateFormat.format(new Date())+"_"+deviceId+".txt";
        if (this.callback!=null) {
            this.callback.onLogPrint(fileName,timestamp);
        }
    }
}
