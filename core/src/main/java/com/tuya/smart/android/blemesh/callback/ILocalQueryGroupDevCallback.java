package com.tuya.smart.android.blemesh.callback;

import java.util.List;

public interface ILocalQueryGroupDevCallback {
    void onSuccess(List<String> devIds);

    void onError(String errorCode, String errorMsg);
}
