/*
 * CompletionCallback that ignores success and logs an exception's message under the tag given at
 * construction.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

public class TagErrorCallback implements CompletionCallback {
    public String tag;

    public TagErrorCallback(String tag) {
        this.tag = tag;
    }

    @Override
    public void onError(Exception e) {
        L.e(tag,"onError: " + e.getMessage());

    }

    @Override
    public void onSuccess() {
    }

}
