/*
 * Variant of the base flow that does not finish at the auth step. Instead it reconnects over GATT,
 * fetches a mesh token through the registrar and sends Wi-Fi settings with it. Only then does it
 * run the finale code with the device's local token. It swaps in GattLocalActivatorImpl so the
 * extra GATT and send callbacks exist, and it reuses the base queue, timeout and
 * notifyStep/notifyError handling.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class MeshTokenLocalActivator extends LocalActivator {
    public WifiConfigurator wifiConfigurator;

    public MeshTokenLocalActivator(ActivatorConfig config) {
        super(config);
        // The cast holds because the overridden createActivatorImpl already ran inside the super
        // constructor.
        wifiConfigurator = new WifiConfigurator(((GattLocalActivatorImpl) impl).getSendCallback());
    }

    @Override
    public void createActivatorImpl() {
        impl = new GattLocalActivatorImpl(this, this.callback);
    }

    @Override
    public void onAuthorize(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo) {
        // Replaces the base callback on the shared connection helper, so this connection reports
        // to onPrepareAuth. onDeviceFound restores the base one for the next device.
        connectionHelper.setCallback(((GattLocalActivatorImpl)impl).getGattCallback());
        // Device name and SSID go in the argument slots that the first connection filled with UUID
        // and product id.
        connectionHelper.connect(searchDeviceBean, this.config.getDeviceName(), this.config.getSsid());
    }


    @Override
    public void onPrepareAuth(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo) {
        if (TextUtils.equals(searchDeviceBean.getMacAdress(), currentDevice.getMacAdress()) == false) {
            MeshLogger.logError(TAG, "doCustomCodeForFinale mac not equals currentConfigBean " + searchDeviceBean.getMacAdress() + "  " + currentDevice.getMacAdress());
            impl.notifyError(searchDeviceBean, "20020", "config mac not equal current mac ");
            return;
        }
        // On success the Wi-Fi configurator sends password, token and mesh token, and its result
        // reaches onFinalize through the send callback.
        listener.registCustomCodeForFetchMeshToken(searchDeviceBean, authKeyInfo, new MeshTokenCallback() {
            @Override
            public void onMeshToken(String meshToken) {
                wifiConfigurator.start(searchDeviceBean, config.getPassword(), config.getToken(), meshToken);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                impl.notifyError(searchDeviceBean, errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onFinalize(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo, String localToken) {
        if (TextUtils.equals(searchDeviceBean.getMacAdress(), currentDevice.getMacAdress()) == false) {
            MeshLogger.logError(TAG, "doCustomCodeForFinale mac not equals currentConfigBean " + searchDeviceBean.getMacAdress() + "  " + currentDevice.getMacAdress());
            impl.notifyError(searchDeviceBean, "20020", "config mac not equal current mac ");
            return;
        }

        // Unlike the base onAuthorize, the finale here gets the device's local token.
        listener.registCustomCodeForFinale(searchDeviceBean, authKeyInfo, localToken, new CompletionCallback2() {
            @Override
            public void onComplete() {
                impl.notifyStep(searchDeviceBean);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                impl.notifyError(searchDeviceBean, errorCode, errorMsg);
            }
        });
    }


    @Override
    public void stopActivator() {
        // Super first sets stopped and releases the helpers; then the Wi-Fi send is cancelled.
        super.stopActivator();
        this.wifiConfigurator.cancel();
    }
}
