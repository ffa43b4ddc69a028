/*
 * Holds named integer status codes for mesh messages, most named after their own value, plus
 * smaller codes in the 94–205 range. As compile-time constants, they are copied into the classes
 * that use them.
 */
package com.tuya.sdk.bluetooth;

public class MeshStatusCodes {

    /**
     * The first group is not in numeric order: 33281–33288 are all present, but 33286 is declared
     * first.
     */
    public static final int STATUS_33286 = 33286;
    public static final int STATUS_33281 = 33281;
    public static final int STATUS_33285 = 33285;
    public static final int STATUS_33282 = 33282;
    public static final int STATUS_33283 = 33283;
    public static final int STATUS_33284 = 33284;

    public static final int STATUS_33287 = 33287;
    public static final int STATUS_33288 = 33288;
    public static final int STATUS_33355 = 33355;
    public static final int STATUS_33356 = 33356;
    public static final int STATUS_33357 = 33357;
    public static final int STATUS_33358 = 33358;
    public static final int STATUS_33373 = 33373;
    public static final int STATUS_33374 = 33374;
    public static final int STATUS_33375 = 33375;
    public static final int STATUS_33376 = 33376;
    public static final int STATUS_33380 = 33380;
    public static final int STATUS_33381 = 33381;
    public static final int STATUS_33382 = 33382;
    public static final int STATUS_33389 = 33389;
    public static final int STATUS_33398 = 33398;
    public static final int STATUS_33399 = 33399;
    public static final int STATUS_33400 = 33400;
    /**
     * Each _A constant has the same value as its _B twin, so the two are interchangeable in
     * comparisons. A switch statement cannot use both of a pair as case labels, because Java
     * rejects duplicate case values.
     */
    public static final int CODE_201_A = 201;
    public static final int CODE_202_A = 202;
    public static final int CODE_204_A = 204;
    public static final int CODE_205_A = 205;
    public static final int CODE_201_B = 201;
    public static final int CODE_202_B = 202;
    public static final int CODE_204_B = 204;
    public static final int CODE_205_B = 205;
    /**
     * These eight constants cover every value from 192 to 199.
     */
    public static final int CODE_192 = 192;
    public static final int CODE_193 = 193;
    public static final int CODE_194 = 194;
    public static final int CODE_195 = 195;
    public static final int CODE_196 = 196;
    public static final int CODE_197 = 197;
    public static final int CODE_198 = 198;
    public static final int CODE_199 = 199;
    public static final int CODE_94 = 94;
    /**
     * The 3334x and 3335x values here sit between the two groups declared above, not beside them.
     */
    public static final int STATUS_33349 = 33349;
    public static final int STATUS_33345 = 33345;
    public static final int STATUS_33348 = 33348;
    public static final int STATUS_33346 = 33346;
    public static final int STATUS_33347 = 33347;
    public static final int STATUS_33350 = 33350;
    public static final int STATUS_33351 = 33351;
    public static final int STATUS_33438 = 33438;
    public static final int STATUS_33439 = 33439;
}
