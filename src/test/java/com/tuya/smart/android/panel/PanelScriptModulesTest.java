package com.tuya.smart.android.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.base.activity.WifiDevicePanelActivity;
import com.tuya.sdk.panel.base.activity.WifiGroupPanelActivity;
import com.tuya.sdk.panel.common.utils.StorageUtil;
import com.tuya.sdk.panel.event.EventSender;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.panel.api.ITuyaPanelLoadCallback;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** P2-P6: the group panel, the cache, and what the panel script calls and hears. */
@RunWith(RobolectricTestRunner.class)
public class PanelScriptModulesTest {
    private CloudServer cloud;
    private final List<Object> answers = new ArrayList<>();
    private final Callback answer = args -> answers.add(args.length == 0 ? null : args[0]);

    @Before
    public void setUp() throws Exception {
        cloud = PanelTestSupport.start();
        PanelTestSupport.loadHome(cloud);
        PanelTestSupport.installPanel();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private org.robolectric.android.controller.ActivityController<WifiDevicePanelActivity> panelController;

    private ReactContext openDevicePanel() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WifiDevicePanelActivity.class)
                .putExtra("devId", PanelTestSupport.DEV_ID)
                .putExtra("home_id", PanelTestSupport.HOME_ID)
                .putExtra("uiPath", PanelTestSupport.uiPath());
        panelController = Robolectric.buildActivity(WifiDevicePanelActivity.class, intent).setup();
        return panelController.get().getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void p2GroupPanelOpensForItsGroup() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ITuyaPanelLoadCallback callback = new ITuyaPanelLoadCallback() {
            @Override
            public void onStart(String devId) {
            }

            @Override
            public void onProgress(String devId, int progress) {
            }

            @Override
            public void onSuccess(String devId) {
            }

            @Override
            public void onError(String devId, int errorCode, String errorMsg) {
                answers.add(devId + " " + errorCode);
            }
        };
        TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithGroup(host, PanelTestSupport.HOME_ID,
                PanelTestSupport.GROUP_ID, callback);
        PanelTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WifiGroupPanelActivity.class.getName(), intent.getComponent().getClassName());
        WifiGroupPanelActivity panel = Robolectric.buildActivity(WifiGroupPanelActivity.class, intent).setup().get();
        assertEquals(String.valueOf(PanelTestSupport.GROUP_ID),
                panel.getReactRootView().getAppProperties().getBundle("devInfo").getString("groupId"));
        assertTrue(answers.isEmpty());

        // A group that the home lacks is refused with its own id.
        TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithGroup(host, PanelTestSupport.HOME_ID, 99, callback);
        PanelTestSupport.waitFor(() -> answers.size() == 1);
        assertEquals("99 1906", answers.get(0));
    }

    @Test
    public void p3ClearPanelCacheDeletesPackagesAndLanguages() throws Exception {
        File rn = new File(StorageUtil.getTuyaCacheDirectory() + "/rn/a");
        assertTrue(rn.mkdirs());
        File deletable = new File(StorageUtil.getTuyaDeletableCacheDirectory());
        TuyaPanelSDK.getPanelInstance().clearPanelCache();
        PanelTestSupport.waitFor(() -> !rn.exists() && !deletable.exists());
    }

    @Test
    public void p4DpPutReachesTheDeviceAndApiRequestReachesTheCloud() throws Exception {
        ReactContext context = openDevicePanel();
        List<String> deviceInbox = PanelTestSupport.deviceInbox();
        WritableMap put = Arguments.createMap();
        WritableMap command = Arguments.createMap();
        command.putBoolean("1", false);
        put.putMap("command", command);
        put.putInt("option", 0);
        context.callNativeMethod("TYRCTPanelManager", "putDpData", put, answer, answer);
        PanelTestSupport.waitFor(() -> answers.size() == 1);
        assertEquals("{result=TY_SUCCESS}", String.valueOf(answers.get(0)));
        PanelTestSupport.waitFor(() -> deviceInbox.size() == 1);
        assertTrue(deviceInbox.get(0), deviceInbox.get(0).contains("\"dps\":{\"1\":false}"));

        WritableMap request = Arguments.createMap();
        request.putString("a", "s.m.dev.property.save");
        request.putString("v", "2.0");
        WritableMap postData = Arguments.createMap();
        postData.putString("code", "mode");
        postData.putString("value", "eco");
        request.putMap("postData", postData);
        context.callNativeMethod("TYRCTPanelManager", "apiRequest", request, answer, answer);
        PanelTestSupport.waitFor(() -> answers.size() == 2);
        assertEquals("true", String.valueOf(answers.get(1)));
        context.callNativeMethod("TYRCTPanelManager", "getDevProperty", answer, answer);
        PanelTestSupport.waitFor(() -> answers.size() == 3);
        assertEquals("eco", ((com.facebook.react.bridge.ReadableMap) answers.get(2)).getString("mode"));
        // Closing the panel releases the modules once the requests are done.
        panelController.pause().stop().destroy();
        assertFalse(context.hasActiveCatalystInstance());
    }

    @Test
    public void p4ApiRequestWithoutApiNameIsRefused() {
        ReactContext context = openDevicePanel();
        context.callNativeMethod("TYRCTPanelManager", "apiRequest", Arguments.createMap(), answer, answer);
        assertEquals("{error=Api is empty}", String.valueOf(answers.get(0)));
    }

    @Test
    public void p5BatteryAndChargingComeFromTheBatteryBroadcast() throws Exception {
        ReactContext context = openDevicePanel();
        context.callNativeMethod("TYRCTPublicManager", "battery", answer);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        PanelTestSupport.waitFor(() -> true);
        context.callNativeMethod("TYRCTPublicManager", "battery", answer);
        context.callNativeMethod("TYRCTPublicManager", "deviceIsCharging", answer);
        assertEquals(42, answers.get(1));
        assertEquals(true, answers.get(2));
    }

    @Test
    public void p6DeviceReportsAndTimerChangesReachTheScript() throws Exception {
        ReactContext context = openDevicePanel();
        context.callNativeMethod("TYRCTPanelManager", "getDevInfo", Arguments.createMap(), answer);
        assertNotNull(answers.get(0));
        EventSender.addTimer(new AlarmTimerBean());
        PanelTestSupport.reportFromDevice("{\"1\":true}");
        PanelTestSupport.waitFor(() -> events(context).contains("dpDataChange"));
        assertTrue(events(context).contains("linkageTimeUpdate"));
        assertFalse(events(context).contains("deviceStateChange"));
    }

    private static List<Object> events(ReactContext context) {
        List<Object> names = new ArrayList<>();
        for (Object[] call : context.getScriptCalls()) {
            names.add(call[1]);
        }
        return names;
    }
}
