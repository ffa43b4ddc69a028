package com.tuya.smart.android.blemesh.callback;

import java.util.List;

public interface ILocalQueryGroupDevCallback {
    void onSuccess(List<String> devIds);

    void onFailure(String errorCode, String errorMsg);
}
