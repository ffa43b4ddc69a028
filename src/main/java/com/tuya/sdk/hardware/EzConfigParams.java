/*
 * Supplies pairing parameters whose createConfig builds an EzConfig around this same parameter
 * object.
 */
package com.tuya.sdk.hardware;

import android.content.Context;

import com.tuya.smart.home.sdk.api.config.IConfig;

public class EzConfigParams extends ConfigParams {

    public EzConfigParams(Context context) {
        super(context);
    }

    @Override
    public IConfig createConfig() {
        return new EzConfig(this);
    }
}
