package com.tuya.smart.android.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.alarm.activity.AlarmActivity;
import com.tuya.sdk.panel.alarm.activity.AlarmOptionActivity;
import com.tuya.sdk.panel.alarm.activity.AlarmSettingActivity;
import com.tuya.sdk.panel.base.activity.BasePanelActivity;
import com.tuya.sdk.panel.base.activity.WifiDevicePanelActivity;
import com.tuya.sdk.panel.base.activity.WifiGroupPanelActivity;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;
import com.tuya.smart.uispecs.component.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * P7-P9: the timer screens that the panel's script opens: a device's timers added, listed, edited,
 * switched and deleted; the timers of a task; a group's timers.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerScreensTest {
    /** What the script hands the timer screens: dp 1 with its labels, Off (index 1) for a new timer. */
    private static final String DPS = "[{\"dpId\":\"1\",\"dpName\":\"Switch\",\"rangeKeys\":[true,false],"
            + "\"rangeValues\":[\"On\",\"Off\"],\"selected\":1}]";
    private static final String TIMERS = "linkage.timer";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = PanelTestSupport.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private List<JSONObject> timers() {
        return cloud.getStore().list(TIMERS);
    }

    @Test
    public void p7p9TimerAddedOnTheEditScreenIsListedSwitchedAndDeleted() throws Exception {
        // A null task opens the device's own list through goToAlarmListActivity.
        AlarmActivity list = openTimers(PanelTestSupport.openPanel(cloud, WifiDevicePanelActivity.class).get(), null);
        RecyclerView rows = list.findViewById(R.id.rv_clock_time);

        // P9: the edit screen saves a new timer for 07:05 that turns dp 1 off.
        list.findViewById(R.id.tv_add_clock_time).performClick();
        AlarmSettingActivity edit = editScreen(list);
        // Repeat on Mondays: the day list answers the edit screen with the loops it built.
        edit.findViewById(R.id.add_alarm_repeat_layout).performClick();
        // The intent is taken with its request, so the day list's answer can be fed back under the
        // same intent.
        Intent daysIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        AlarmOptionActivity days = Robolectric.buildActivity(AlarmOptionActivity.class, daysIntent).setup().get();
        ListView dayList = days.findViewById(R.id.lv_choose_clock_day);
        // Item 1 of the day list becomes the second character of loops, giving the "0100000"
        // checked below.
        dayList.performItemClick(dayList.getAdapter().getView(1, null, dayList), 1, 1);
        // Back closes the day list, which sets the result that the edit screen reads.
        days.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The day list was built apart from the edit screen, so its result is handed over here by
        // hand.
        shadowOf(edit).receiveResult(daysIntent, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
        save(edit, 7, 5);
        assertEquals(1, timers().size());
        // dp 1 is Off because DPS selects index 1 of rangeKeys, which is false.
        assertEquals("{\"1\":false}", timers().get(0).getString("value"));
        assertEquals("0100000", timers().get(0).getString("loops"));
        // The device had no time zone: the edit screen gave it the phone's.
        JSONObject device = cloud.getStore().get(HomeDeviceApis.DEVICE, PanelTestSupport.DEV_ID);
        // The device's zone is written by a separate request, so the test waits for it rather than
        // reading it at once.
        PanelTestSupport.waitFor(() -> TimeZone.getDefault().getID().equals(device.getString("timezoneId")));

        // P7: the list reloads and shows it; its switch turns it off; a long press deletes it.
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        // Only the minutes are checked in the time text.
        assertTrue(((TextView) row.findViewById(R.id.tv_timer_time)).getText().toString().contains("05"));
        assertEquals("Switch: Off", ((TextView) row.findViewById(R.id.tv_timer_dps)).getText().toString());
        ((CompoundButton) row.findViewById(R.id.sw_timer)).performClick();
        // Turning the switch off shows in the store as a status of 0.
        PanelTestSupport.waitFor(() -> timers().get(0).getIntValue("status") == 0);

        delete(row);
        PanelTestSupport.waitFor(() -> timers().isEmpty() && rows.getChildCount() == 0);
        // With no timers left, the empty-list hint shows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_background_tip).getVisibility());
    }

    // P9: editing only the time keeps the dps that the timer sets (the schema gives the dp's type
    // in its property) and the device's time zone. P7: a switch that the cloud refuses shows the
    // timer's state again.
    @Test
    public void p7p9EditKeepsTheTimersDpsAndARefusedSwitchIsShownAsBefore() throws Exception {
        // Changes to the stored device reach the SDK only after loadHome reads the home again.
        cloud.getStore().get(HomeDeviceApis.DEVICE, PanelTestSupport.DEV_ID).put("timezoneId", "Pacific/Kiritimati");
        UserCloud.loadHome(PanelTestSupport.HOME_ID);
        // The timer is stored before the list opens, so the list's first load shows it.
        cloud.getStore().put(TIMERS, "99", timer(99, PanelTestSupport.DEV_ID, "device"));
        AlarmActivity list = openTimers(PanelTestSupport.openPanel(cloud, WifiDevicePanelActivity.class).get(), null);
        RecyclerView rows = list.findViewById(R.id.rv_clock_time);
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // Only the time changes here. The dps and the zone must come from timer 99 itself.
        save(editScreen(list), 8, 5);
        assertEquals("08:05", cloud.getStore().get(TIMERS, "99").getString("time"));
        assertEquals("{\"1\":true}", cloud.getStore().get(TIMERS, "99").getString("value"));
        assertEquals(TyCommonUtil.getTimezoneGCMById("Pacific/Kiritimati"), cloud.getStore().get(TIMERS, "99").getString("timeZone"));

        // With the timer gone, the cloud refuses the switch. The switch must then show checked
        // again, matching status 1.
        cloud.getStore().remove(TIMERS, "99");
        ((CompoundButton) rows.getChildAt(0).findViewById(R.id.sw_timer)).performClick();
        PanelTestSupport.waitFor(() -> ((CompoundButton) rows.getChildAt(0).findViewById(R.id.sw_timer)).isChecked());
    }

    // P7: a task's timers (gotoDpAlarm) are its own, carry the device's time zone, and a delete
    // removes the row that was pressed.
    @Test
    public void p7TimersOfATaskAreItsOwnAndDeletedByTheirRow() throws Exception {
        cloud.getStore().get(HomeDeviceApis.DEVICE, PanelTestSupport.DEV_ID).put("timezoneId", "Pacific/Kiritimati");
        UserCloud.loadHome(PanelTestSupport.HOME_ID);
        cloud.getStore().put(TIMERS, "99", timer(99, PanelTestSupport.DEV_ID, "device"));
        // Task "light" lists only timers of that category. Timer 99 was stored without one, so it
        // stays off the list while still counting in the store.
        AlarmActivity tasks = openTimers(PanelTestSupport.openPanel(cloud, WifiDevicePanelActivity.class).get(), "light");
        RecyclerView rows = tasks.findViewById(R.id.rv_clock_time);
        for (int minute = 5; minute <= 6; minute++) {
            tasks.findViewById(R.id.tv_add_clock_time).performClick();
            save(editScreen(tasks), 7, minute);
        }
        // Three timers are in the store (99 and the two added) but only two rows show, and row 1
        // is 07:06.
        PanelTestSupport.waitFor(() -> timers().size() == 3 && rows.getChildCount() == 2 && time(rows, 1).startsWith("07:06"));
        for (JSONObject timer : timers()) {
            if ("light".equals(timer.getString("category"))) {
                assertEquals(TyCommonUtil.getTimezoneGCMById("Pacific/Kiritimati"), timer.getString("timeZone"));
            }
        }

        // Deletes the 07:06 row.
        delete(rows.getChildAt(1));
        // The row goes when the cloud confirms, before the list is loaded again.
        for (int i = 0; i < 1000 && rows.getChildCount() != 1; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(time(rows, 0).startsWith("07:05"));
    }

    // P9: the script's numbers cross the bridge as doubles; a timer that a task added on value dp 3
    // keeps its whole number, and its edit screen opens on it and keeps it.
    @Test
    public void p9TimerOnAValueDpThatTheScriptAddedOpensForEdit() throws Exception {
        // selected 2 picks rangeKeys[2], which is 22. These numbers become doubles once they cross
        // the bridge.
        String temperatures = "[{\"dpId\":\"3\",\"dpName\":\"Temperature\",\"rangeKeys\":[20,21,22],"
                + "\"rangeValues\":[\"20\",\"21\",\"22\"],\"selected\":2}]";
        AlarmActivity tasks = openTimers(PanelTestSupport.openPanel(cloud, WifiDevicePanelActivity.class).get(), "heat", temperatures);
        tasks.findViewById(R.id.tv_add_clock_time).performClick();
        save(editScreen(tasks), 7, 5);
        // The stored value is the whole number 22, not 22.0.
        assertEquals("{\"3\":22}", timers().get(0).getString("value"));

        RecyclerView rows = tasks.findViewById(R.id.rv_clock_time);
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        save(editScreen(tasks), 8, 5);
        assertEquals("08:05", timers().get(0).getString("time"));
        assertEquals("{\"3\":22}", timers().get(0).getString("value"));
    }

    private static String time(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tv_timer_time)).getText().toString();
    }

    // P8: the group panel's timers; an edit of the time keeps the group timer's dps; the group's task
    // timers are kept as the group's, in the account's zone that the group's add screen shows.
    @Test
    public void p8GroupTimersAreListedEditedAndKeptForTheGroup() throws Exception {
        // The account's zone is set before the panel opens. Group timers must carry this zone.
        TuyaHomeSdk.getUserInstance().updateTimeZone("America/Regina", null);
        PanelTestSupport.waitFor(() -> "America/Regina".equals(TuyaHomeSdk.getUserInstance().getUser().getTimezoneId()));
        // A group timer's bizId is the group id as text, and its type is device_group.
        cloud.getStore().put(TIMERS, "7", timer(7, String.valueOf(PanelTestSupport.GROUP_ID), "device_group"));
        Activity panel = PanelTestSupport.openPanel(cloud, WifiGroupPanelActivity.class).get();
        AlarmActivity list = openTimers(panel, null);
        RecyclerView rows = list.findViewById(R.id.rv_clock_time);
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        // The label comes from DPS: dp 1 is named Switch, and true is shown as On.
        assertEquals("Switch: On", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_timer_dps)).getText().toString());
        rows.getChildAt(0).performClick();
        save(editScreen(list), 8, 45);
        assertEquals("08:45", cloud.getStore().get(TIMERS, "7").getString("time"));
        assertEquals(TyCommonUtil.getTimezoneGCMById("America/Regina"), cloud.getStore().get(TIMERS, "7").getString("timeZone"));
        assertEquals("{\"1\":true}", cloud.getStore().get(TIMERS, "7").getString("value"));

        AlarmActivity tasks = openTimers(panel, "light");
        tasks.findViewById(R.id.tv_add_clock_time).performClick();
        save(editScreen(tasks), 6, 0);
        PanelTestSupport.waitFor(() -> timers().size() == 2);
        JSONObject added = timers().get(1);
        // A task timer added on the group panel belongs to the group, not to a device.
        assertEquals("device_group", added.getString("type"));
        assertEquals(String.valueOf(PanelTestSupport.GROUP_ID), added.getString("bizId"));
        assertEquals(TyCommonUtil.getTimezoneGCMById("America/Regina"), added.getString("timeZone"));
    }

    /** A timer the cloud holds: 08:00 every day, on, turning dp 1 on. */
    private static JSONObject timer(long id, String bizId, String type) {
        JSONObject timer = new JSONObject();
        timer.put("id", id);
        timer.put("bizId", bizId);
        timer.put("type", type);
        timer.put("time", "08:00");
        // loops "1111111" repeats every day, and status 1 means on.
        timer.put("loops", "1111111");
        timer.put("status", 1);
        timer.put("value", "{\"1\":true}");
        return timer;
    }

    /**
     * The timer list that the panel's script opens: goToAlarmListActivity, or gotoDpAlarm for the
     * timers of a task.
     */
    private static AlarmActivity openTimers(Activity panel, String task) throws Exception {
        return openTimers(panel, task, DPS);
    }

    private static AlarmActivity openTimers(Activity panel, String task, String dpList) throws Exception {
        ReactContext script = ((BasePanelActivity) panel).getReactInstanceManager().getCurrentReactContext();
        // The list is wrapped in an object only so that makeNativeMap can turn it into a bridge
        // array.
        WritableArray dps = (WritableArray) Arguments.makeNativeMap(JSONObject.parseObject("{\"dps\":" + dpList + "}")).getArray("dps");
        if (task == null) {
            // Calls the panel module's method the way the script would.
            script.callNativeMethod("TYRCTPanelManager", "goToAlarmListActivity", dps);
        } else {
            WritableMap param = Arguments.createMap();
            param.putString("category", task);
            param.putArray("data", dps);
            script.callNativeMethod("TYRCTPanelManager", "gotoDpAlarm", param);
        }
        // The panel itself starts the timer list, and taking its intent consumes it.
        return (AlarmActivity) build(shadowOf(panel).getNextStartedActivity());
    }

    /** The add or edit screen that the list started. */
    private static AlarmSettingActivity editScreen(Activity list) throws Exception {
        return (AlarmSettingActivity) build(shadowOf(list).getNextStartedActivity());
    }

    private static Activity build(Intent intent) throws ClassNotFoundException {
        // Builds whatever screen the intent names, so callers cast to the screen they expect.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Sets the time (before noon) on the edit screen and saves it; waits for the screen to close.
     * A 12-hour picker opens on the timer's half of the day, for a new timer that of now.
     */
    private static void save(AlarmSettingActivity edit, int hour, int minute) throws InterruptedException {
        ((NumberPicker) edit.findViewById(R.id.np_meridiem)).setValue(0);
        ((NumberPicker) edit.findViewById(R.id.np_hour)).setValue(hour);
        ((NumberPicker) edit.findViewById(R.id.np_minute)).setValue(minute);
        ((Toolbar) edit.findViewById(R.id.toolbar_top_view)).getMenu().performIdentifierAction(R.id.action_menu_save, 0);
        // The screen may finish only after the save's request, so the checks that follow wait for
        // it.
        PanelTestSupport.waitFor(edit::isFinishing);
    }

    /** A long press on the row, then Delete in the dialog. */
    private static void delete(View row) {
        row.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = findListView(dialog.getWindow().getDecorView());
        // Option 0 of the dialog's list is Delete.
        options.performItemClick(options.getChildAt(0), 0, 0);
    }

    /**
     * Depth-first search for the first ListView under the view. Returns null when there is none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
