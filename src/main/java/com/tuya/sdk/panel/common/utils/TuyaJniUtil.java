/*
 * Converts a color temperature to RGB through a native library, and mixes that with a brightness
 * level into one ARGB color. The library is loaded in a static initializer that catches Throwable,
 * so the class still loads if loading fails. calculateColorByValueAndTemper turns a 0–255
 * temperature index into the native call's input and converts the RGB result to HSV. It then
 * shifts the brightness by the 0–255 value.
 */
package com.tuya.sdk.panel.common.utils;

import android.graphics.Color;

public class TuyaJniUtil {

    static {
        try {
            System.loadLibrary("syteno");
        } catch (Throwable e) {
           e.printStackTrace();
        }
    }

    private native static void native_CalcColorTemp(int kelvin, int[] r, int[] g, int[] b);

    /**
     * 返回开尔文和对应RGB
     * @param kelvin
     * @param r
     * @param g
     * @param b
     */
    public static void calcColorTemperature(int kelvin, int[] r, int[] g, int[] b){
        try {
            native_CalcColorTemp(kelvin,r,g,b);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 通过value和色温的indexValue 计算颜色
     *
     * @param value      白光的百分比
     * @param indexValue 色温的百分比
     * @return
     */
    public static int calculateColorByValueAndTemper(int value, int indexValue) {
        // One-element arrays act as output parameters; element 0 of each is read after the native
        // call.
        int[] red =new int[1];
        int[] green =new int[1];
        int[] blue =new int[1];

        // Maps indexValue 0–255 to the int 17–117, e.g. 0 gives 17.5 and truncates to 17, and 255
        // gives 117.5, which truncates to 117.
        calcColorTemperature((int) ((indexValue / 255.0F * 100) + 0.17F * 100 + 0.5F), red, green, blue);
        float[] v = new float[3];
        Color.colorToHSV(Color.argb(255, red[0], green[0], blue[0]), v);
        // Shifts HSV brightness by -1 to +1: value 0 adds -1, 255 adds +1, and about 127.5 leaves
        // it unchanged.
        v[2] = v[2] + (value / 255.0F * 2 - 1);
        int result = Color.HSVToColor(v);
        return result;
    }
}
