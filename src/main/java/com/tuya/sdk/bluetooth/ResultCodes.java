/*
 * String result-code constants, where each name repeats its value. Because they are Strings,
 * compare them with equals rather than as numbers.
 */
package com.tuya.sdk.bluetooth;

public class ResultCodes {
    /**
     * Five-digit codes run from 20010 to 20027.
     */
    public static final String CODE_20010 = "20010";
    public static final String CODE_20011 = "20011";
    public static final String CODE_20012 = "20012";
    public static final String CODE_20013 = "20013";
    public static final String CODE_20014 = "20014";
    public static final String CODE_20015 = "20015";
    public static final String CODE_20016 = "20016";
    public static final String CODE_20017 = "20017";
    public static final String CODE_20018 = "20018";
    public static final String CODE_20019 = "20019";
    public static final String CODE_20020 = "20020";
    public static final String CODE_20021 = "20021";
    public static final String CODE_20022 = "20022";
    public static final String CODE_20023 = "20023";
    public static final String CODE_20024 = "20024";
    public static final String CODE_20025 = "20025";
    public static final String CODE_20026 = "20026";
    public static final String CODE_20027 = "20027";
    /**
     * Five-digit codes run on from 21001 to 21009.
     */
    public static final String CODE_21001 = "21001";
    public static final String CODE_21002 = "21002";
    public static final String CODE_21003 = "21003";
    public static final String CODE_21004 = "21004";
    public static final String CODE_21005 = "21005";
    public static final String CODE_21006 = "21006";
    public static final String CODE_21007 = "21007";
    public static final String CODE_21008 = "21008";
    public static final String CODE_21009 = "21009";
    /**
     * From here the values have six digits, "2100" or "210" plus a counter: CODE_210010 is
     * "210010", not "21010". Parsed as numbers, these sort far after the 21001 to 21009 block.
     * 210011 is followed directly by 210013.
     */
    public static final String CODE_210010 = "210010";
    public static final String CODE_210011 = "210011";
    public static final String CODE_210013 = "210013";
    public static final String CODE_210014 = "210014";
    public static final String CODE_210015 = "210015";
    public static final String CODE_210016 = "210016";
    public static final String CODE_210017 = "210017";
    public static final String CODE_210018 = "210018";
    public static final String CODE_210019 = "210019";
    public static final String CODE_210020 = "210020";
    public static final String CODE_210021 = "210021";
    public static final String CODE_210022 = "210022";
    public static final String CODE_210023 = "210023";
    public static final String CODE_210024 = "210024";
    public static final String CODE_210025 = "210025";
    public static final String CODE_210026 = "210026";
    public static final String CODE_210027 = "210027";
    public static final String CODE_210028 = "210028";
    public static final String CODE_210029 = "210029";
    public static final String CODE_210030 = "210030";
    public static final String CODE_210031 = "210031";
    public static final String CODE_210032 = "210032";
    public static final String CODE_210033 = "210033";
    public static final String CODE_210034 = "210034";
    public static final String CODE_210035 = "210035";
    public static final String CODE_210036 = "210036";
}
