/*
 * Sends connectable BLE advertisements that carry the device name and an optional service UUID,
 * using the default adapter and its LE advertiser. startAdvertising builds the payload and hands
 * it to advertise. advertise checks the adapter, fetches the advertiser again if needed, stops any
 * earlier run and starts a new one with settings built from the mutable AdvertiseConfig. Every
 * start and stop goes through the single shared advertiseCallback, which lets stopAdvertising and
 * the restart in advertise cancel the advertisement started before.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import com.tuya.smart.android.common.utils.L;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BleAdvertiser {
    public static final String TAG = "BleAdvertiser";
    public static final ParcelUuid SERVICE_UUID = uuidFromShort("FFF7");
    public static final ParcelUuid UUID_FFF5 = uuidFromShort("FFF5");
    public static final ParcelUuid UUID_FFF8 = uuidFromShort("FFF8");
    public static final ParcelUuid UUID_FFF9 = uuidFromShort("FFF9");
    public static final int MAX_RETRY = 10;
    public static final int RETRY_DELAY = 100;
    public static final int MANUFACTURER_ID = 0xD007;
    public ParcelUuid serviceUuid = SERVICE_UUID;
    public ParcelUuid notifyUuid = UUID_FFF5;
    public int manufacturerId = MANUFACTURER_ID;
    public BluetoothAdapter adapter;
    public BluetoothLeAdvertiser advertiser;

    public AdvertiseConfig settings = new AdvertiseConfig();

    public BleAdvertiser() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        advertiser = adapter.getBluetoothLeAdvertiser();
    }

    /**
     * Expands a four-hex-digit short UUID into the Bluetooth base UUID; for example "FFF7" becomes
     * 0000FFF7-0000-1000-8000-00805F9B34FB.
     */
    public static ParcelUuid uuidFromShort(String uuid) {
        return ParcelUuid.fromString("0000" + uuid + "-0000-1000-8000-00805F9B34FB");
    }

    public AdvertiseCallback advertiseCallback = new AdvertiseCallbackImpl();

    @SuppressLint("MissingPermission")
    private void advertise(AdvertiseData data, AdvertiseData resp) {
        // With a disabled adapter, advertise returns after a log line and reports nothing to the
        // caller. A null adapter skips this check and ends in the unsupported branch below, unless
        // the advertiser was already obtained.
        if (adapter != null && !adapter.isEnabled()) {
            L.d(TAG, "蓝牙未开启");
            return;
        }
        if (advertiser == null && adapter != null) {
            // this could have been null as BT was disabled
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
        if (advertiser == null) {
            L.d(TAG, "Bluetooth LE Advertising is not supported on this device");
        } else {
            // Stopping with the same callback first makes a repeated call replace the running
            // advertisement rather than start a second one on a callback that is already in use.
            advertiser.stopAdvertising(advertiseCallback);
            advertiser.startAdvertising(buildSettings(), data, resp, advertiseCallback);
        }
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void startAdvertising(ParcelUuid serviceUuid, String name) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeDeviceName(true);
        // The advertised device name is the adapter's own name, so the adapter is renamed before
        // the payload is built.
        adapter.setName(name);
        builder.setIncludeTxPowerLevel(false);

        if (serviceUuid != null)
            builder.addServiceUuid(serviceUuid);

        // No scan response is sent; only the main advertisement payload goes out.
        advertise(builder.build(), null);
    }

    private AdvertiseSettings buildSettings() {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(settings.getMode());
        builder.setTxPowerLevel(settings.getTxPower());
        builder.setTimeout(settings.getTimeout());
        // Connectable, so a central that sees the advertisement can open a GATT connection to this
        // device.
        builder.setConnectable(true);
        return builder.build();
    }

    /**
     * 取消广播
     */
    @SuppressLint("MissingPermission")
    public void stopAdvertising() {
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }


    public void onDataReceived(byte[] data) {

    }

    /**
     * Only logs the platform result; the failure value i is the error code that AdvertiseCallback
     * passes in, and nothing retries here.
     */
    public class AdvertiseCallbackImpl extends AdvertiseCallback {

        @Override
        public void onStartFailure(int i) {
            super.onStartFailure(i);
            L.d(TAG, "Advertising start failure " + i);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings advSet) {
            super.onStartSuccess(advSet);
            L.d(TAG, "Advertising start success");
        }

    }

}
