/*
 * Converts integer device values within a min-to-max range to and from ratios and percentages, and
 * formats scaled integers as decimal text without trailing zeros.
 */
package com.tuya.sdk.lighting_sdk;

public class PercentConverter {

    public static final String PERCENT_KEY = "percent1";

    public static String formatScaled(int value, int scale) {
        // For example 1500 at scale 2 gives 15.0, which trims to "15", and 1234 gives "12.34".
        Double result = value / Math.pow(10, scale);
        String text=String.valueOf(result);
        if (text.indexOf(".")>0){
            text=text.replaceAll("0+?$", "");// 去掉多余的0
            text=text.replaceAll("[.]$", "");//如最后一位是. 则去掉

        }
        return text;
    }

    public static float getRatio(int value, int min, int max) {
        return (value - min) / Float.valueOf(max - min);
    }

    public static int interpolate(float ratio, int min, int max) {
        return (int) (min + (max - min) * ratio);
    }

    /**
     * 将原始值value转化为百分比值.
     *
     * @param value 原始值
     * @param min   最小值
     * @param max   最大值
     * @return [0,100]的整数
     */
    public static int toPercent(int value, int min, int max) {
        // For example 500 over 0 to 1000 gives 50; the result lies in 0 to 100 only when value
        // lies within min and max.
        return Math.round((value - min) * 100.0f / Float.valueOf(max - min));
    }

    public static String toPercentText(int value, int min, int max) {
        return new StringBuilder().append(toPercent(value, min, max)).append("%").toString();
    }

    public static int fromPercent(int percent, int min, int max) {
        return min + (max - min) * percent / 100;
    }

    public static int fromPercentV2(int value, int min, int max) {
        return min + (max - min) * (value - 1) / 99;
    }

    public static int toPercentV2(int value, int min, int max) {
        // The V2 pair maps onto 1 to 100 instead: 0 over 0 to 1000 gives 1, 1000 gives 100, and
        // fromPercentV2 turns 1 back into min.
        return Math.round(99.0f * (value - min) / Float.valueOf(max - min) + 1);
    }

    public static String toPercentTextV2(int value, int min, int max) {
        return new StringBuilder().append(toPercentV2(value, min, max)).append("%").toString();
    }

}
