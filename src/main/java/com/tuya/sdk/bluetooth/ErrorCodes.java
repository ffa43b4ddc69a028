/*
 * Error codes kept as decimal strings, one constant per code, so they can be compared with equals
 * against a code held as text rather than as a number. The constants are not in numeric order, and
 * several codes appear under two names.
 */
package com.tuya.sdk.bluetooth;

public class ErrorCodes {
    public final static String ErrorCode107 = "107";
    public final static String ErrorCode10201 = "10201";
    public final static String ErrorCode10202 = "10202";
    public final static String ErrorCode10203 = "10203";
    public final static String ErrorCode11001 = "11001";
    public final static String ErrorCode11002 = "11002";
    public final static String ErrorCode11003 = "11003";
    public final static String ErrorCode11004 = "11004";
    public final static String ErrorCode11005 = "11005";
    public final static String ErrorCode11009 = "11009";
    public final static String ErrorCode11010 = "11010";
    public final static String ErrorCode13001 = "13001";
    public final static String ErrorCode13002 = "13002";
    /**
     * 13003A and 13003B hold the same text, so comparing a code string cannot tell which of the
     * two names was meant; the 13004, 13005 and 13006 A/B pairs behave the same way.
     */
    public final static String ErrorCode13003A = "13003";
    public final static String ErrorCode13003B = "13003";
    public final static String ErrorCode13004A = "13004";
    public final static String ErrorCode13004B = "13004";
    public final static String ErrorCode13005A = "13005";
    public final static String ErrorCode13005B = "13005";
    public final static String ErrorCode13007 = "13007";
    public final static String ErrorCode13008 = "13008";
    public final static String ErrorCode13009 = "13009";
    public final static String ErrorCode13010 = "13010";
    public final static String ErrorCode13011 = "13011";
    public final static String ErrorCode13012 = "13012";
    public final static String ErrorCode13014 = "13014";
    public final static String ErrorCode15001 = "15001";
    public final static String ErrorCode13015 = "13015";
    public final static String ErrorCode13016 = "13016";
    public final static String ErrorCode13017 = "13017";
    public final static String ErrorCode15002 = "15002";
    public final static String ErrorCode13006A = "13006";
    public final static String ErrorCode13006B = "13006";
    public final static String ErrorCode14000 = "14000";
    public final static String ErrorCode14001 = "14001";
}
