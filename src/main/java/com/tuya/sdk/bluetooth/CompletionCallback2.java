/*
 * Completion callback: onComplete on success, onError with a code and description otherwise.
 */
package com.tuya.sdk.bluetooth;

public interface CompletionCallback2 {

    void onComplete();

    void onError(String errorCode, String errorDes);

}
