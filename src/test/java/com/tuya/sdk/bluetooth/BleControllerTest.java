package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.tuya.sdk.ble.TuyaBlePlugin;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.ble.ITuyaBleController;
import com.tuya.smart.android.ble.api.BleControllerBean;
import com.tuya.smart.android.ble.api.OnBleActivatorListener;
import com.tuya.smart.android.ble.api.OnBleConnectListener;
import com.tuya.smart.interior.api.ITuyaDeviceActivatorPlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IBleActivatorListener;
import com.tuya.smart.sdk.bean.BleActivatorBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** B3: the BLE activation controller that the BLE plugin hands out (007's BleController stack). */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        TuyaSdk.init(RuntimeEnvironment.getApplication(), "key", "secret", "android", "5.0", null);
        ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
    }

    /**
     * B3 (and the BLE side of A1): an activation started through the activator plugin reaches the
     * BLE controller, which connects; a device that never answers ends in the config time-out
     * (111) once the activation's time-out has passed. (A missing home id or uuid is refused
     * before the controller: ActivatorTest.)
     */
    @Test
    public void b3ActivationOfSilentDeviceEndsInTimeout() {
        BleActivatorBean bean = new BleActivatorBean();
        bean.homeId = 1;
        bean.uuid = "uuid-b3";
        bean.address = "AA:BB:CC:DD:EE:B3";
        bean.deviceType = 400;
        bean.timeout = 30000;
        PluginManager.service(ITuyaDeviceActivatorPlugin.class).getActivator().newBleActivator()
                .startActivator(bean, new IBleActivatorListener() {
                    @Override
                    public void onSuccess(DeviceBean deviceBean) {
                    }

                    @Override
                    public void onFailure(int code, String msg, Object handle) {
                        codes.add(code);
                    }
                });
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals("[]", codes.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[111]", codes.toString());
    }

    /**
     * B3: with a longer activation time-out, the link's own connect time-out (40 s) ends it, with
     * its one error (the link that is closed on it tells nothing more).
     */
    @Test
    public void b3SilentDeviceEndsInLinkTimeout() {
        BleControllerBean bean = new BleControllerBean();
        bean.uuid = "uuid-b3l";
        bean.address = "AA:BB:CC:DD:EE:B4";
        bean.deviceType = 100;
        bean.homeId = 1;
        bean.timeout = 100;
        bean.onBleActivatorListener = new OnBleActivatorListener() {
            @Override
            public void onConfigSuccess(DeviceBean deviceBean) {
            }

            @Override
            public void onError(int code, String msg, Object data) {
                codes.add(code);
            }
        };
        new TuyaBlePlugin().getTuyaBleController().activator(bean);
        ShadowLooper.idleMainLooper(39, TimeUnit.SECONDS);
        assertEquals("[]", codes.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[205105]", codes.toString());
    }

    /** B3: the Wi-Fi and BLE kind (301, WifiV2Controller) reports its silent device's connect error. */
    @Test
    public void b3WifiBleActivationOfSilentDeviceFails() {
        BleControllerBean bean = new BleControllerBean();
        bean.uuid = "uuid-b3w2";
        bean.address = "AA:BB:CC:DD:EE:B5";
        bean.deviceType = 301;
        bean.homeId = 1;
        bean.token = "EU12345678abcd";
        bean.ssid = "home";
        bean.pwd = "secret";
        bean.onBleActivatorListener = new OnBleActivatorListener() {
            @Override
            public void onConfigSuccess(DeviceBean deviceBean) {
            }

            @Override
            public void onError(int code, String msg, Object data) {
                codes.add(code);
            }
        };
        new TuyaBlePlugin().getTuyaBleController().activator(bean);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("[101]", codes.toString());
    }

    /** B3: a pre-connect the controller can't make is refused: no address, or a Wi-Fi-only kind. */
    @Test
    public void b3PreConnectRefusals() {
        ITuyaBleController controller = new TuyaBlePlugin().getTuyaBleController();
        BleControllerBean bean = new BleControllerBean();
        bean.uuid = "uuid-b3p";
        bean.deviceType = 400;
        bean.onBleConnectListener = new OnBleConnectListener() {
            @Override
            public void onSuccess(Map<String, Object> map) {
            }

            @Override
            public void onFailure(int code, String msg, Object data) {
                codes.add(code);
            }
        };
        controller.preConnect(bean);
        bean.uuid = "uuid-b3w";
        bean.deviceType = 301;
        controller.preConnect(bean);
        assertEquals("[205202, 205201]", codes.toString());
    }
}
