package com.tuya.smart.android.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.tuya.sdk.panel.alarm.activity.AlarmActivity;
import com.tuya.sdk.panel.alarm.activity.AlarmOptionActivity;
import com.tuya.sdk.panel.alarm.activity.AlarmSettingActivity;
import com.tuya.sdk.panel.alarm.activity.GroupAlarmActivity;
import com.tuya.smart.R;
import com.tuya.smart.stubs.cloud.CloudServer;
import com.tuya.smart.uispecs.component.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** P7-P9: a timer added on the edit screen shows in the device's list, is switched and deleted; a group's list. */
@RunWith(RobolectricTestRunner.class)
public class TimerScreensTest {
    private static final String DPS = "[{\"dpId\":\"1\",\"dpName\":\"Switch\",\"rangeKeys\":[true,false],"
            + "\"rangeValues\":[\"On\",\"Off\"],\"selected\":1}]";
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = PanelTestSupport.start();
        PanelTestSupport.loadHome(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private List<JSONObject> timers() {
        return cloud.getStore().list("linkage.timer");
    }

    @Test
    public void p7p9TimerAddedOnTheEditScreenIsListedSwitchedAndDeleted() throws Exception {
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra(AlarmActivity.EXTRA_GWID, PanelTestSupport.DEV_ID)
                .putExtra(AlarmActivity.EXTRA_DEVID, PanelTestSupport.DEV_ID)
                .putExtra(AlarmActivity.EXTRA_DP, DPS);
        AlarmActivity list = Robolectric.buildActivity(AlarmActivity.class, listIntent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_clock_time);

        // P9: the edit screen saves a new timer for 07:05 that turns dp 1 off.
        list.findViewById(R.id.tv_add_clock_time).performClick();
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        AlarmSettingActivity edit = Robolectric.buildActivity(AlarmSettingActivity.class, editIntent).setup().get();
        // Repeat on Mondays: the day list answers the edit screen with the loops it built.
        edit.findViewById(R.id.add_alarm_repeat_layout).performClick();
        Intent daysIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        AlarmOptionActivity days = Robolectric.buildActivity(AlarmOptionActivity.class, daysIntent).setup().get();
        ListView dayList = days.findViewById(R.id.lv_choose_clock_day);
        dayList.performItemClick(dayList.getAdapter().getView(1, null, dayList), 1, 1);
        days.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(edit).receiveResult(daysIntent, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
        ((NumberPicker) edit.findViewById(R.id.np_hour)).setValue(7);
        ((NumberPicker) edit.findViewById(R.id.np_minute)).setValue(5);
        ((Toolbar) edit.findViewById(R.id.toolbar_top_view)).getMenu().performIdentifierAction(R.id.action_menu_save, 0);
        PanelTestSupport.waitFor(() -> edit.isFinishing());
        assertEquals(1, timers().size());
        assertEquals("{\"1\":false}", timers().get(0).getString("value"));
        assertEquals("0100000", timers().get(0).getString("loops"));

        // P7: the list reloads and shows it; its switch turns it off; a long press deletes it.
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.tv_timer_time)).getText().toString().contains("05"));
        assertEquals("Switch: Off", ((TextView) row.findViewById(R.id.tv_timer_dps)).getText().toString());
        ((CompoundButton) row.findViewById(R.id.sw_timer)).performClick();
        PanelTestSupport.waitFor(() -> timers().get(0).getIntValue("status") == 0);

        row.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = findListView(dialog.getWindow().getDecorView());
        options.performItemClick(options.getChildAt(0), 0, 0);
        PanelTestSupport.waitFor(() -> timers().isEmpty() && rows.getChildCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_background_tip).getVisibility());
    }

    @Test
    public void p7SwitchRefusedByTheCloudIsShownAsBefore() throws Exception {
        JSONObject timer = new JSONObject();
        timer.put("id", 99);
        timer.put("bizId", PanelTestSupport.DEV_ID);
        timer.put("type", "device");
        timer.put("time", "08:00");
        timer.put("loops", "1111111");
        timer.put("status", 1);
        timer.put("value", "{\"1\":true}");
        cloud.getStore().put("linkage.timer", "99", timer);
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra(AlarmActivity.EXTRA_GWID, PanelTestSupport.DEV_ID)
                .putExtra(AlarmActivity.EXTRA_DEVID, PanelTestSupport.DEV_ID)
                .putExtra(AlarmActivity.EXTRA_DP, DPS);
        AlarmActivity list = Robolectric.buildActivity(AlarmActivity.class, listIntent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_clock_time);
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        cloud.getStore().remove("linkage.timer", "99");
        ((CompoundButton) rows.getChildAt(0).findViewById(R.id.sw_timer)).performClick();
        PanelTestSupport.waitFor(() -> ((CompoundButton) rows.getChildAt(0).findViewById(R.id.sw_timer)).isChecked());
    }

    @Test
    public void p8GroupTimersAreListed() throws Exception {
        JSONObject timer = new JSONObject();
        timer.put("id", 7);
        timer.put("bizId", String.valueOf(PanelTestSupport.GROUP_ID));
        timer.put("type", "device_group");
        timer.put("time", "21:30");
        timer.put("loops", "0000000");
        timer.put("status", 1);
        timer.put("value", "{\"1\":true}");
        cloud.getStore().put("linkage.timer", "7", timer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupAlarmActivity.class)
                .putExtra(GroupAlarmActivity.EXTRA_GROUP_ID, PanelTestSupport.GROUP_ID)
                .putExtra(AlarmActivity.EXTRA_DP, DPS);
        GroupAlarmActivity list = Robolectric.buildActivity(GroupAlarmActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_clock_time);
        PanelTestSupport.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Switch: On", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_timer_dps)).getText().toString());
    }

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
