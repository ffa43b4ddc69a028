/*
 * Screen for adding or editing a timed alarm. It reads the timer wrapper, task name, repeat mode
 * and title colour from the intent. It then builds the hour, minute and AM/PM pickers and a list
 * of data-point rows, and hands control to an AddAlarmPresenter. The presenter drives the view
 * through the IAddAlarmView callbacks (updateTimeMode, update, setRepeatShowTime) and reads the
 * chosen time back through getHour and getMinute. Subclasses change the behaviour only by
 * overriding initPresenter to supply a different presenter.
 */
package com.tuya.sdk.panel.alarm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tuya.sdk.panel.alarm.adapter.AlarmDpListAdapter;
import com.tuya.sdk.panel.alarm.business.TimerBusiness;
import com.tuya.sdk.panel.alarm.presenter.AddAlarmPresenter;
import com.tuya.sdk.panel.alarm.recyclerView.HorizontalDividerItemDecoration;
import com.tuya.sdk.panel.alarm.view.IAddAlarmView;
import com.tuya.sdk.panel.base.activity.ToolbarActivity;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.panel.bean.AlarmDpBean;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.uispecs.component.NumberPicker;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AlarmSettingActivity extends ToolbarActivity implements IAddAlarmView {

    public static final String EXTRA_TITLE_BACKGROUND_COLOR = "extra_title_background_color";
    public static final String EXTRA_REPEAT_MODE = "extra_repeat_mode";

    private static final String TAG = "AddAlarmActivity";

    public static final String GWTIMER = "GWTIMER";

    public static final String EXTRA_TASK_NAME = "extro_task_name";
    private static final int MIN_HOUR_24 = 0;
    private static final int MAX_HOUR_24 = 23;
    private static final int MAX_HOUR_12 = 12;
    private static final int MIN_HOUR_12 = 1;
    private static final int NORMAL_HOUR = 8;
    private static final int MIN_MINUTE = 0;
    private static final int MAX_MINUTE = 59;
    private static final int NORMAL_MINUTE = 0;

    protected AddAlarmPresenter mAddAlarmPresenter;
    protected AlarmTimerWrapperBean mAlarmTimerWrapperBean;
    private NumberPicker mHourNumberPickerOpen;
    private NumberPicker mMinuteNumberPickerOpen;
    private NumberPicker mNumberPickerOpenMeridiem;
    public RecyclerView mRecyclerView;
    public TextView mRepeatTextView;
    private AlarmDpListAdapter mAlarmDpListAdapter;
    private String mTaskName;
    /**
     * Any nonzero value hides the repeat row in initView.
     */
    private int mRepeatMode = 0;
    /**
     * Zero means no colour was passed, so the toolbar keeps its default background.
     */
    private int mTitleColor = 0;
    /**
     * Starts as 24-hour until the presenter calls updateTimeMode.
     */
    private TIME_MODE mTimeMode = TIME_MODE.MODE_24;
    private TextView mGCMTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_activity_add_alarm);
        // Must run before initView and initPresenter, because both read the wrapper and the extras
        // it loads.
        initData();
        initView();
        initPresenter();
    }

    private void initData() {
        mAlarmTimerWrapperBean = getIntent().getParcelableExtra(GWTIMER);
        // Without a wrapper in the intent a new one is made with mode 0, which this class treats
        // as adding an alarm: it sets the "add" title and allows the 00:00 start in
        // updateTimeMode.
        if (mAlarmTimerWrapperBean == null) {
            mAlarmTimerWrapperBean = new AlarmTimerWrapperBean();
            mAlarmTimerWrapperBean.setMode(0);
        }
        mTaskName = getIntent().getStringExtra(EXTRA_TASK_NAME);
        mRepeatMode = getIntent().getIntExtra(EXTRA_REPEAT_MODE, 0);
        mTitleColor = getIntent().getIntExtra(EXTRA_TITLE_BACKGROUND_COLOR, 0);
    }

    protected void initPresenter() {
        mAddAlarmPresenter = new AddAlarmPresenter(this, this, mAlarmTimerWrapperBean, mTaskName);
    }

    /**
     * Carries save-button clicks from the menu listener to the throttled subscriber set up in
     * initTitle.
     */
    private PublishSubject<String> subject = PublishSubject.create();

    private void initTitle() {
        if (mAlarmTimerWrapperBean.getMode() == 0) {
            setTitle(getString(R.string.add_alarm_timer));
        } else {
            setTitle(getString(R.string.edit_alarm));
        }
        setMenu(R.menu.panel_toolbar_top_add_alarm, new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_menu_save:
                        subject.onNext("click");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // throttleFirst passes the first click and drops any others in the following two seconds,
        // so a quick double tap calls saveData only once.
        subject.throttleFirst(2, TimeUnit.SECONDS)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        mAddAlarmPresenter.saveData();
                    }
                });
        setDisplayHomeAsUpEnabled();
        if (mTitleColor != 0) {
            mToolBar.setBackgroundColor(mTitleColor);
        }
        checkGcmTip();
    }

    /**
     * For a single device (group id 0), shows the time-zone tip when the device's zone differs
     * from the phone's. If the device has no zone and is not shared, it asks TimerBusiness to
     * update it. For a group, it compares the user account's zone instead and pushes the phone's
     * zone to the account when the account zone is empty; in that case initGCMTip shows nothing.
     */
    private void checkGcmTip() {
        if (mAlarmTimerWrapperBean.getGroupId() == 0) {
            DeviceBean dev = TuyaHomeSdk.getDataInstance().getDeviceBean(mAlarmTimerWrapperBean.getDevId());
            if (dev != null && !TextUtils.isEmpty(dev.getTimezoneId())) {
                if (!TextUtils.equals(TyCommonUtil.getTimeZoneId(), dev.getTimezoneId())) {
                    initGCMTip(dev.getTimezoneId());
                }
            } else if (dev != null && !dev.getIsShare()) {
                // 更新设备的时区
                new TimerBusiness().updateDevTimeZone(dev.getDevId());
            }
        } else {
            String timezoneId = TuyaHomeSdk.getUserInstance().getUser().getTimezoneId();
            if (!TextUtils.equals(timezoneId, TyCommonUtil.getTimeZoneId())) {
                initGCMTip(timezoneId);
            }
            if (TextUtils.isEmpty(timezoneId)) {
                TuyaHomeSdk.getUserInstance().updateTimeZone(TyCommonUtil.getTimeZoneId(), null);
            }
        }
    }

    /**
     * An empty zone id leaves the tip as it is; otherwise the tip is shown with the zone's GMT
     * offset text.
     */
    private void initGCMTip(String timezoneId) {
        if (TextUtils.isEmpty(timezoneId)) {
            return;
        }
        if (mGCMTip.getVisibility() != View.VISIBLE) {
            mGCMTip.setVisibility(View.VISIBLE);
        }
        mGCMTip.setText(format(this, R.string.ty_tp_timer_zone_remian, TyCommonUtil.getTimezoneGCMById(timezoneId)));
    }


    /**
     * Falls back to the unformatted resource string if String.format throws, for example when the
     * string's placeholders do not match the arguments.
     */
    private String format(Context context, int resId, Object... args) {
        try {
            return String.format(context.getString(resId), args);
        } catch (Exception e) {
            return context.getString(resId);
        }
    }

    private void initView() {
        mRepeatTextView = (TextView) findViewById(R.id.add_alarm_repeat_setting);
        if (mRepeatMode != 0) {
            findViewById(R.id.add_alarm_repeat_layout).setVisibility(View.GONE);
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.add_alarm_list);
        findViewById(R.id.add_alarm_repeat_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current loop string so the repeat screen can start from the existing
                // selection.
                mAddAlarmPresenter.gotoRepeateActivity(mAlarmTimerWrapperBean.getAlarmTimerBean().getLoops());
            }
        });
        // Must be found before initTitle, since initTitle runs checkGcmTip, which may write to
        // this view.
        mGCMTip = (TextView) findViewById(R.id.tv_gcm_tip);
        initToolbar();
        initTitle();
        mHourNumberPickerOpen = (NumberPicker) findViewById(R.id.np_hour);
        mMinuteNumberPickerOpen = (NumberPicker) findViewById(R.id.np_minute);
        mNumberPickerOpenMeridiem = (NumberPicker) findViewById(R.id.np_meridiem);
        // Meridiem picker values: 0 is AM and 1 is PM. Typed input is disabled, so it changes only
        // by scrolling.
        mNumberPickerOpenMeridiem.setMaxValue(1);
        mNumberPickerOpenMeridiem.setMinValue(0);
        mNumberPickerOpenMeridiem.setValue(0);
        mNumberPickerOpenMeridiem.disableInput();
        mNumberPickerOpenMeridiem.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                if (value == 0) {
                    return getString(R.string.timer_am);
                }
                return getString(R.string.timer_pm);
            }
        });
        setRepeatShowTime(mAlarmTimerWrapperBean.getAlarmTimerBean().getLoops());

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(this)
                        .color(getResources().getColor(R.color.line_color))
                        .sizeResId(R.dimen.single_pix)
                        .build());
        // The adapter starts empty and is filled later by update().
        mAlarmDpListAdapter = new AlarmDpListAdapter(this, R.layout.panel_list_item_setting, new ArrayList<AlarmDpBean>());
        mRecyclerView.setAdapter(mAlarmDpListAdapter);
    }

    @Override
    public void setRepeatShowTime(String mode) {
        switch (mode) {
            case "1111111":
                mRepeatTextView.setText(R.string.everyday);
                break;
            case "0000000":
                mRepeatTextView.setText(R.string.clock_timer_once);
                break;
            case "0111110":
                mRepeatTextView.setText(R.string.weekday);
                break;
            case "1000001":
                mRepeatTextView.setText(R.string.weekend);
                break;
            default:
                mRepeatTextView.setText(CommonUtil.getRepeatString(this, mode));
                break;
        }
    }

    @Override
    public void update(List<AlarmDpBean> result) {
        // Skips the update if the list adapter has not been built yet.
        if (mAlarmDpListAdapter != null) {
            mAlarmDpListAdapter.setData(result);
            mAlarmDpListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getHour() {
        // In 24-hour mode the picker value is returned as it is.
        int value = mHourNumberPickerOpen.getValue();
        // convert the 12-hour picker value and meridiem to a 24-hour value
        if (mTimeMode == TIME_MODE.MODE_12) {
            if (mNumberPickerOpenMeridiem.getValue() == 1) {
                // Worked values: PM 3 gives 15, PM 12 stays 12, AM 12 gives 0, and AM 7 stays 7.
                value = value == MAX_HOUR_12 ? MAX_HOUR_12 : value + MAX_HOUR_12;
            } else {
                value = value == MAX_HOUR_12 ? MIN_HOUR_24 : value;
            }
        }
        return value;
    }

    @Override
    public int getMinute() {
        return mMinuteNumberPickerOpen.getValue();
    }

    @Override
    public int getTitleSegmentColor() {
        return mTitleColor;
    }

    @Override
    public void updateTimeMode(TIME_MODE mode) {
        mTimeMode = mode;
        if (mTimeMode == TIME_MODE.MODE_24) {
            mHourNumberPickerOpen.setMaxValue(MAX_HOUR_24);
            mHourNumberPickerOpen.setMinValue(MIN_HOUR_24);
        } else {
            mHourNumberPickerOpen.setMaxValue(MAX_HOUR_12);
            mHourNumberPickerOpen.setMinValue(MIN_HOUR_12);
        }
        mHourNumberPickerOpen.setValue(NORMAL_HOUR);
        mHourNumberPickerOpen.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        mMinuteNumberPickerOpen.setMinValue(MIN_MINUTE);
        mMinuteNumberPickerOpen.setMaxValue(MAX_MINUTE);
        mMinuteNumberPickerOpen.setValue(NORMAL_MINUTE);
        mMinuteNumberPickerOpen.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        });
        // A new alarm shown while the time-zone tip is visible starts at 00:00 rather than at the
        // wrapper's time.
        if (mAlarmTimerWrapperBean.getMode() == 0 && mGCMTip.getVisibility() == View.VISIBLE) {
            setNumberPicker("00:00");
        } else {
            setNumberPicker(mAlarmTimerWrapperBean.getAlarmTimerBean().getTime());
        }
    }

    private void setNumberPicker(String time) {
        // Expects "H:mm" or "HH:mm". Part 0 is the 24-hour hour and part 1 is the minute.
        String[] split = time.split(":");
        mMinuteNumberPickerOpen.setValue(Integer.valueOf(split[1]));
        int hour = Integer.valueOf(split[0]);
        if (mTimeMode == TIME_MODE.MODE_12) {
            mNumberPickerOpenMeridiem.setVisibility(View.VISIBLE);
            // In 12-hour mode, 13 becomes 1 PM, 12 stays 12 PM, 0 becomes 12 AM, and 9 stays 9 AM.
            // In 24-hour mode the meridiem picker is hidden and the hour is used unchanged.
            if (hour >= 12) {
                hour = hour == 12 ? 12 : hour - 12;
                mNumberPickerOpenMeridiem.setValue(1);
            } else {
                hour = hour == 0 ? 12 : hour;
                mNumberPickerOpenMeridiem.setValue(0);
            }
        } else {
            mNumberPickerOpenMeridiem.setVisibility(View.GONE);
        }
        mHourNumberPickerOpen.setValue(hour);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the presenter can handle the screens it launched, such as
        // the repeat picker.
        mAddAlarmPresenter.onActivityResult(requestCode, resultCode, data);
    }
}
