/*
 * Callback that receives a result code and a Bundle of extra data.
 */
package com.tuya.sdk.blelib.connect.response;

import android.os.Bundle;

public interface BleGeneralResponse {
    void onResponse(int code, Bundle data);
}
