package com.tuya.smart.android.network;

/**
 * Where the cloud is: handed to the start ({@code TuyaSdk.init}) by the app, so that no address is
 * fixed in the SDK.
 */
public interface IApiUrlProvider {

    /**
     * The URL that every API request is posted to.
     */
    String getApiUrl();

    /**
     * The cloud region of that address; pairing hands it to the device with its token.
     */
    String getRegion();
}
