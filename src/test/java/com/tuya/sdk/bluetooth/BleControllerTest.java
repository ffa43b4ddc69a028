package com.tuya.sdk.bluetooth;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.TuyaBlePlugin;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.ble.ITuyaBleController;
import com.tuya.smart.android.ble.api.BleControllerBean;
import com.tuya.smart.android.ble.api.OnBleActivatorListener;
import com.tuya.smart.android.ble.api.OnBleConnectListener;
import com.tuya.smart.interior.api.ITuyaDeviceActivatorPlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IBleActivatorListener;
import com.tuya.smart.sdk.bean.BleActivatorBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.stubs.cloud.BleCloudApis;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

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
    private static final String SERVER_KEY = "00112233445566778899aabbccddeeff";
    private static final String DEVICE_KEY = "abcdefghijklmnopqrstuvwxyz012345";
    private final List<Object> codes = new ArrayList<>();
    /** What the caller of an activation hears: the activated device's id or the error code. */
    private final IBleActivatorListener heard = new IBleActivatorListener() {
        @Override
        public void onSuccess(DeviceBean deviceBean) {
            codes.add(deviceBean.getDevId());
        }

        @Override
        public void onFailure(int code, String msg, Object handle) {
            codes.add(code);
        }
    };
    /** What the BLE controller tells of an activation: its error code. */
    private final OnBleActivatorListener told = new OnBleActivatorListener() {
        @Override
        public void onConfigSuccess(DeviceBean deviceBean) {
        }

        @Override
        public void onError(int code, String msg, Object data) {
            codes.add(code);
        }
    };

    /**
     * Starts a BLE activation of a type-200 device of the given uuid into home 7 through the
     * activator plugin (A1), as a logged-in user; the cloud holds the device's auth key when asked.
     */
    private UserCloud activate(String uuid, String mac, boolean cloudHoldsKey) throws Exception {
        return activate(uuid, mac, cloudHoldsKey, 200);
    }

    /** The same, for a device of the given type. */
    private UserCloud activate(String uuid, String mac, boolean cloudHoldsKey, int deviceType) throws Exception {
        UserCloud cloud = new UserCloud();
        UserCloud.putHome(cloud.cloud.getStore(), cloud.register(uuid + "@example.com", "pw").getUid(), 7, "{}");
        if (cloudHoldsKey) {
            cloud.cloud.getStore().put(BleCloudApis.KEYS, uuid, JSON.parseObject("{\"encryptedAuthKey\":\"" + SERVER_KEY + "\"}"));
        }
        BleActivatorBean bean = new BleActivatorBean();
        bean.homeId = 7;
        bean.uuid = uuid;
        bean.address = mac;
        bean.productId = "p200";
        bean.deviceType = deviceType;
        bean.timeout = 30000;
        PluginManager.service(ITuyaDeviceActivatorPlugin.class).getActivator().newBleActivator()
                .startActivator(bean, heard);
        return cloud;
    }

    /**
     * B3 and A1: the controller connects to the answering device, asks the cloud for its auth key,
     * reads its device info (protocol 2), registers and activates it into the home through the
     * cloud and pairs it; the caller hears the activated device, whose dps are then asked for.
     */
    @Test
    public void b3ActivatesAnAnsweringDevice() throws Exception {
        UserCloud cloud = activate("uuid-b3a", "AA:BB:CC:DD:EE:B6", true);
        answerActivation(cloud, new GattDevice("AA:BB:CC:DD:EE:B6"), "uuid-b3a", SERVER_KEY);
    }

    /**
     * B3: a type-400 device (on its FD50 service) is activated and paired the same way; its key 2
     * is made of the auth key it sends in its device info.
     */
    @Test
    public void b3ActivatesAnAnsweringType400Device() throws Exception {
        UserCloud cloud = activate("uuid-b34", "AA:BB:CC:DD:EE:B8", true, 400);
        answerActivation(cloud, new GattDevice("AA:BB:CC:DD:EE:B8", BleUuids.SERVICE_FD50, BleUuids.CHAR_VENDOR_2,
                BleUuids.CHAR_VENDOR_1), "uuid-b34", DEVICE_KEY);
    }

    /**
     * The device answers the activation that was started for it, and is activated and paired. Its
     * keys: 1 is the cloud's auth key; 2 is made of the given auth key and the srand that the device
     * sends in its device info.
     */
    private void answerActivation(UserCloud cloud, GattDevice device, String uuid, String authKey) {
        device.accept();

        byte[] srand = {1, 2, 3, 4, 5, 6};
        byte[] key1 = ByteCodec.hexToBytes(SERVER_KEY);
        byte[] key2 = TuyaDataPacket.getSecurityKey(ByteUtil.concat(TuyaDataPacket.getSecurityKey(authKey.getBytes()), srand));
        PackReceiver receiver = new PackReceiver(flag -> flag == 1 ? key1 : key2);
        assertEquals(0, device.nextFrame(receiver).code);
        byte[] info = new byte[46]; // device info: protocol 2.0, unbound, srand, the device's auth key
        info[2] = 2;
        System.arraycopy(srand, 0, info, 6, 6);
        System.arraycopy(DEVICE_KEY.getBytes(), 0, info, 14, 32);
        device.notify(key1, 1, 0, info);

        Ret pair = device.nextFrame(receiver);
        assertEquals(1, pair.code);
        device.notify(key2, 2, 1, new byte[]{0});
        GattDevice.await(() -> !codes.isEmpty());

        String devId = (String) codes.get(0);
        JSONObject activated = cloud.cloud.getStore().find(HomeDeviceApis.DEVICE, devId);
        assertEquals(7, activated.getLongValue("homeId"));
        assertEquals(uuid, activated.getString("uuid"));
        // the pairing sends the device its uuid, its login key (the first six of the local key) and its id
        String loginKey = activated.getString("localKey").substring(0, 6);
        assertEquals(uuid + loginKey + devId, new String(pair.data, 0, 8 + 6 + devId.length()));
        // then its dps are asked for under key 5, made of the login key and the srand
        byte[] key5 = TuyaDataPacket.getSecurityKey(ByteUtil.concat(loginKey.getBytes(), srand));
        assertEquals(3, device.nextFrame(new PackReceiver(flag -> key5)).code);
        cloud.cloud.stop();
    }

    /**
     * B3: a device whose key the cloud does not hold ends in the auth-key error (110) once its link
     * is open; closing that link tells the caller nothing more.
     */
    @Test
    public void b3ActivationThatTheCloudRefusesEndsInItsError() throws Exception {
        UserCloud cloud = activate("uuid-b3r", "AA:BB:CC:DD:EE:B7", false);
        new GattDevice("AA:BB:CC:DD:EE:B7").accept();
        GattDevice.await(() -> !codes.isEmpty());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("[110]", codes.toString());
        cloud.cloud.stop();
    }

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
                .startActivator(bean, heard);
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
        bean.onBleActivatorListener = told;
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
        bean.onBleActivatorListener = told;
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
