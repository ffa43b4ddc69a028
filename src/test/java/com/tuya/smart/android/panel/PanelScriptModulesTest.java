/*
 * Runs the panel SDK against a stub cloud that is started before each test and stopped after it.
 * Each test opens a device or group panel, takes the React context of the live panel and calls
 * native module methods on it the way the panel script would. Every callback result goes into one
 * shared list, in the order the callbacks fire. Traffic to the device is checked through the
 * helper's device inbox, and events sent to the script through the context's recorded script
 * calls.
 */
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
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.base.activity.WifiDevicePanelActivity;
import com.tuya.sdk.panel.base.activity.WifiGroupPanelActivity;
import com.tuya.sdk.panel.common.utils.StorageUtil;
import com.tuya.sdk.panel.event.EventSender;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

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
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub server and store.
     */
    private CloudServer cloud;
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time, and
     * assertion indices count callbacks in firing order.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Keeps only the first argument of each call, or null when there is none. Tests pass it as
     * both the success and the error callback, so either outcome lands in the same list and the
     * assertions tell them apart by content.
     */
    private final Callback answer = args -> answers.add(args.length == 0 ? null : args[0]);

    @Before
    public void setUp() throws Exception {
        cloud = PanelTestSupport.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Set only by openDevicePanel, so a test can drive the device panel's lifecycle after it has
     * used the panel's context.
     */
    private org.robolectric.android.controller.ActivityController<WifiDevicePanelActivity> panelController;

    /**
     * Opens a device panel through the helper and returns the React context attached to its
     * instance manager. Callers issue native calls on it right away.
     */
    private ReactContext openDevicePanel() throws Exception {
        panelController = PanelTestSupport.openPanel(cloud, WifiDevicePanelActivity.class);
        return panelController.get().getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void p2GroupPanelOpensForItsGroup() throws Exception {
        // The stub cloud has to serve the panel before the SDK is asked to navigate to it.
        PanelTestSupport.servePanel(cloud);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PanelTestSupport.LoadEvents callback = new PanelTestSupport.LoadEvents();
        TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithGroup(host, PanelTestSupport.HOME_ID,
                PanelTestSupport.GROUP_ID, callback);
        // Navigation finishes asynchronously. peek waits for the started intent without consuming
        // it, and the next line then takes it.
        PanelTestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WifiGroupPanelActivity.class.getName(), intent.getComponent().getClassName());
        // The intent only records the launch, so the panel activity is built from it here to
        // inspect its React root view and app properties.
        WifiGroupPanelActivity panel = Robolectric.buildActivity(WifiGroupPanelActivity.class, intent).setup().get();
        assertEquals(String.valueOf(PanelTestSupport.GROUP_ID),
                panel.getReactRootView().getAppProperties().getBundle("devInfo").getString("groupId"));
        assertEquals("[success 5]", callback.events.toString());

        // A group that the home lacks is refused with its own id.
        TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithGroup(host, PanelTestSupport.HOME_ID, 99, callback);
        // The same callback is reused, so the refusal for group 99 is its second recorded event.
        PanelTestSupport.waitFor(() -> callback.events.size() == 2);
        assertEquals("error 99 1906", callback.events.get(1));
    }

    // P4: the device menu of a group panel hands the app the group's id, and a device panel's its device's.
    @Test
    public void p4DeviceMenuNamesThePanelsGroupOrDevice() throws Exception {
        List<String> pressed = new ArrayList<>();
        // Collects each id the menu listener receives, in order.
        TuyaPanelSDK.getPanelInstance().setPressedRightMenuListener(pressed::add);
        ReactContext group = PanelTestSupport.openPanel(cloud, WifiGroupPanelActivity.class).get()
                .getReactInstanceManager().getCurrentReactContext();
        group.callNativeMethod("TYRCTPanelManager", "showDeviceMenu");
        // The group panel is asked first, so the expected list holds the group id before the
        // device id.
        openDevicePanel().callNativeMethod("TYRCTPanelManager", "showDeviceMenu");
        assertEquals(List.of(String.valueOf(PanelTestSupport.GROUP_ID), PanelTestSupport.DEV_ID), pressed);
    }

    @Test
    public void p3ClearPanelCacheDeletesPackagesAndLanguages() throws Exception {
        File rn = new File(StorageUtil.getTuyaCacheDirectory() + "/rn/a");
        // mkdirs returns false if the directory already exists, so this also checks that the test
        // starts from a clean cache.
        assertTrue(rn.mkdirs());
        // Only absence afterwards is required; the test does not create this directory.
        File deletable = new File(StorageUtil.getTuyaDeletableCacheDirectory());
        TuyaPanelSDK.getPanelInstance().clearPanelCache();
        // The cache is cleared asynchronously, so the test polls until both paths are gone.
        PanelTestSupport.waitFor(() -> !rn.exists() && !deletable.exists());
    }

    @Test
    public void p4DpPutReachesTheDeviceAndApiRequestReachesTheCloud() throws Exception {
        ReactContext context = openDevicePanel();
        List<String> deviceInbox = PanelTestSupport.deviceInbox();
        // putDpData takes a map whose command maps dp id "1" to false, plus an option of 0.
        WritableMap put = Arguments.createMap();
        WritableMap command = Arguments.createMap();
        command.putBoolean("1", false);
        put.putMap("command", command);
        put.putInt("option", 0);
        context.callNativeMethod("TYRCTPanelManager", "putDpData", put, answer, answer);
        PanelTestSupport.waitFor(() -> answers.size() == 1);
        assertEquals("{result=TY_SUCCESS}", String.valueOf(answers.get(0)));
        // The script's answer and the device's receipt arrive independently, so each one is
        // awaited separately.
        PanelTestSupport.waitFor(() -> deviceInbox.size() == 1);
        // The message itself is the assertion text, so a failure shows the payload the device got.
        assertTrue(deviceInbox.get(0), deviceInbox.get(0).contains("\"dps\":{\"1\":false}"));

        WritableMap request = Arguments.createMap();
        // The API name and its version; postData carries the property as a code and value pair.
        request.putString("a", "s.m.dev.property.save");
        request.putString("v", "2.0");
        WritableMap postData = Arguments.createMap();
        postData.putString("code", "mode");
        postData.putString("value", "eco");
        request.putMap("postData", postData);
        context.callNativeMethod("TYRCTPanelManager", "apiRequest", request, answer, answer);
        PanelTestSupport.waitFor(() -> answers.size() == 2);
        assertEquals("true", String.valueOf(answers.get(1)));
        // Reading the property back shows that the save through apiRequest is returned keyed by
        // its code, "mode" mapped to "eco".
        context.callNativeMethod("TYRCTPanelManager", "getDevProperty", answer, answer);
        PanelTestSupport.waitFor(() -> answers.size() == 3);
        assertEquals("eco", ((com.facebook.react.bridge.ReadableMap) answers.get(2)).getString("mode"));
        // Closing the panel releases the modules once the requests are done.
        panelController.pause().stop().destroy();
        // After destroy, the context must no longer have an active instance behind it.
        assertFalse(context.hasActiveCatalystInstance());
    }

    // P4: the script asks a Wi-Fi device for its dps and has the device's key decrypt what it encrypted.
    @Test
    public void p4DpsQueryReachesTheDeviceAndAesAnswersAWifiDevice() throws Exception {
        ReactContext context = openDevicePanel();
        List<String> deviceInbox = PanelTestSupport.deviceInbox();
        WritableArray dpIds = Arguments.createArray();
        dpIds.pushInt(1);
        context.callNativeMethod("TYRCTPanelManager", "getDpsWithDevId", PanelTestSupport.DEV_ID, dpIds, answer, answer);
        // Both the script's answer and the device's query must arrive before the query is parsed.
        PanelTestSupport.waitFor(() -> answers.size() == 1 && deviceInbox.size() == 1);
        assertEquals("{result=TY_SUCCESS}", String.valueOf(answers.get(0)));
        // The query is parsed as JSON so the protocol and the requested dp ids can be checked
        // field by field.
        JSONObject query = JSONObject.parseObject(deviceInbox.get(0));
        assertEquals(31, query.getIntValue("protocol"));
        assertEquals("[1]", query.getJSONObject("data").getString("dpId"));

        context.callNativeMethod("TYRCTPanelManager", "aes128EncryptedStringWithPassword", "door code 1234", answer);
        // The encrypted string in answers[1] goes straight into decryption. No wait comes between
        // these calls, so both answer before callNativeMethod returns.
        context.callNativeMethod("TYRCTPanelManager", "aes128DecryptedStringWithPassword", answers.get(1), answer);
        assertEquals("door code 1234", answers.get(2));
    }

    @Test
    public void p4ApiRequestWithoutApiNameIsRefused() throws Exception {
        ReactContext context = openDevicePanel();
        context.callNativeMethod("TYRCTPanelManager", "apiRequest", Arguments.createMap(), answer, answer);
        // Read without waiting, so an empty request (no "a" key) is refused synchronously.
        assertEquals("{error=Api is empty}", String.valueOf(answers.get(0)));
    }

    @Test
    public void p5BatteryAndChargingComeFromTheBatteryBroadcast() throws Exception {
        ReactContext context = openDevicePanel();
        // This first query comes before any broadcast. Its answer, answers[0], is not asserted.
        context.callNativeMethod("TYRCTPublicManager", "battery", answer);
        // Level 42 on a scale of 100, with status charging; the test expects 42 and true back.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        PanelTestSupport.waitFor(() -> true);
        context.callNativeMethod("TYRCTPublicManager", "battery", answer);
        context.callNativeMethod("TYRCTPublicManager", "deviceIsCharging", answer);
        // answers[1] is the second battery query and answers[2] the charging query, both made
        // after the broadcast.
        assertEquals(42, answers.get(1));
        assertEquals(true, answers.get(2));
    }

    // P6: reports, timer changes and online changes reach the open panel; the cloud keeps what the device reported.
    @Test
    public void p6DeviceReportsTimerAndOnlineChangesReachTheScript() throws Exception {
        ReactContext context = openDevicePanel();
        context.callNativeMethod("TYRCTPanelManager", "getDevInfo", Arguments.createMap(), answer);
        // Only presence is checked, to confirm the module answers getDevInfo.
        assertNotNull(answers.get(0));
        EventSender.addTimer(new AlarmTimerBean());
        // A dp report from the device; the test waits on dpDataChange and then expects
        // linkageTimeUpdate from the timer already added.
        PanelTestSupport.reportFromDevice("{\"1\":false}");
        PanelTestSupport.waitFor(() -> PanelTestSupport.events(context).contains("dpDataChange"));
        assertTrue(PanelTestSupport.events(context).contains("linkageTimeUpdate"));
        // The device stayed online, so no state change has been sent yet.
        assertFalse(PanelTestSupport.events(context).contains("deviceStateChange"));

        // The cloud marks the plug offline; the home is reloaded with the dps that the plug reported.
        cloud.getStore().get(HomeDeviceApis.DEVICE, PanelTestSupport.DEV_ID).put("isOnline", false);
        UserCloud.loadHome(PanelTestSupport.HOME_ID);
        // Dp 1 is false after the reload because the cloud kept the earlier report.
        assertEquals(false, TuyaHomeSdk.getDataInstance().getDeviceBean(PanelTestSupport.DEV_ID).getDps().get("1"));
        assertEquals("[{state=false}]", stateChanges(context).toString());
        // A report through the cloud shows the plug online again.
        PanelTestSupport.reportFromDevice("{\"1\":true}");
        PanelTestSupport.waitFor(() -> stateChanges(context).size() == 2);
        assertEquals("[{state=false}, {state=true}]", stateChanges(context).toString());
    }

    /**
     * Each recorded script call is an array whose index 1 is the event name and index 2 its
     * payload. This collects the deviceStateChange payloads in call order.
     */
    private static List<Object> stateChanges(ReactContext context) {
        List<Object> states = new ArrayList<>();
        for (Object[] call : context.getScriptCalls()) {
            if ("deviceStateChange".equals(call[1])) {
                states.add(call[2]);
            }
        }
        return states;
    }
}
