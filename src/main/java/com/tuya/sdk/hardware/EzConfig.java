/*
 * Runs one EZ pairing session. start first destroys any earlier presenter, then resumes a new one
 * built from the params' context, config and discovery listener. stop destroys it and clears the
 * field, so repeated stops do nothing.
 */
package com.tuya.sdk.hardware;

import com.tuya.smart.home.sdk.api.config.IConfig;

/**
 * An EZ pairing session: start runs an EzConfigPresenter with the params, stop ends it.
 */
public class EzConfig implements IConfig {
    public final ConfigParams params;
    public EzConfigPresenter presenter;

    public EzConfig(ConfigParams params) {
        this.params = params;
    }

    @Override
    public void start() {
        stop();
        presenter = new EzConfigPresenter(params.context);
        presenter.setConfigParams(params);
        presenter.setDiscoveryListener(params.listener);
        presenter.onResume();
    }

    @Override
    public void stop() {
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
    }
}
