/*
 * Model contract for activation tokens: a plain request, an async request with timeout and
 * callback, status fetches for one device or a list, and a ConfigCallback for results.
 */
package com.tuya.sdk.hardware;

import com.tuya.smart.android.mvp.model.IModel;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;

public interface ActivatorModel extends IModel {
    void requestActiveToken(String token);

    void setConfigListener(ConfigCallback callback);

    void fetchActiveToken(String token, String devId);

    void fetchActiveTokenList(ArrayList<String> beans, String activeToken);

    void requestActiveTokenAsync(final String token, final Long timeout, final IResultCallback cb);
}
