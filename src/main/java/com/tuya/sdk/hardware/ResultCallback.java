/*
 * Outcome hook that carries no value: onSuccess, or onError with code and error strings.
 */
package com.tuya.sdk.hardware;

public interface ResultCallback {

    void onSuccess();

    void onError(String code, String error);

}
