/*
 * Lets the user pick one alarm option from a list, either repeat days or an on/off value. The mode
 * extra decides which presenter drives the page. onCreate wires views, presenter, data, toolbar,
 * menu, click handling and title in a fixed order, because each later step relies on state set by
 * an earlier one. The presenter receives the initial option string and the list adapter, and it
 * handles each item tap and both back paths, the toolbar up arrow and the hardware back key.
 */
package com.tuya.sdk.panel.alarm.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tuya.sdk.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuya.sdk.panel.alarm.presenter.AlarmOnOffPresenter;
import com.tuya.sdk.panel.alarm.presenter.AlarmOptionPresenter;
import com.tuya.sdk.panel.alarm.presenter.ChooseDayPresenter;
import com.tuya.sdk.panel.base.activity.ToolbarActivity;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.L;

/**
 * Alarm option selection page (repeat days or on/off)
 */
public class AlarmOptionActivity extends ToolbarActivity {
    private static final String TAG = "AlarmOptionActivity";
    public static final String EXTRA_MODE="mode";
    public static final String EXTRA_TITLE_BACKGROUND_COLOR="extra_title_background_color";
    public static final String MODE_CHOOSE_DAY="mode_choose_day";
    public static final String MODE_ON_OFF="mode_on_off";
    public static final String EXTRA_ITEM_VALUE = "extra_choose_day_mode";
    private ListView mChooseClockDayListView;
    private String mItemOption;
    private AlarmOptionPresenter mAlarmOptionPresenter;
    private int mTitleColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_activity_alarm_option);
        initView();
        // Has to precede initData and initTitle, since both call into mAlarmOptionPresenter.
        initPresenter();
        initData();
        // initData runs before initTitle so that mTitleColor is already read when the title step
        // checks it.
        initToolbar();
        initMenu();
        initOnClick();
        initTitle();
    }

    private void initPresenter() {
        String mode=getIntent().getStringExtra(EXTRA_MODE);
        // MODE_CHOOSE_DAY selects ChooseDayPresenter and MODE_ON_OFF selects AlarmOnOffPresenter.
        if(mode.equals(MODE_CHOOSE_DAY)){
            mAlarmOptionPresenter=new ChooseDayPresenter(AlarmOptionActivity.this);
        }else if(mode.equals(MODE_ON_OFF)){
            mAlarmOptionPresenter=new AlarmOnOffPresenter(AlarmOptionActivity.this);
        }
    }

    private void initTitle() {
        mAlarmOptionPresenter.initTitle(mToolBar);
        // A value of 0 leaves the toolbar background as set by the theme and the presenter.
        if(mTitleColor!=0){
            mToolBar.setBackgroundColor(mTitleColor);
        }
    }

    private void initView() {
        mChooseClockDayListView = (ListView) findViewById(R.id.lv_choose_clock_day);
    }

    private void initData() {
        mItemOption = getIntent().getStringExtra(EXTRA_ITEM_VALUE);
        // The presenter is given the current option value before the adapter exists; the adapter
        // is then passed back to it so it can refresh the rows.
        mAlarmOptionPresenter.initOption(mItemOption);
        mTitleColor=getIntent().getIntExtra(EXTRA_TITLE_BACKGROUND_COLOR,0);
        AlarmOptionAdapter alarmOptionAdapter=new AlarmOptionAdapter(AlarmOptionActivity.this,mItemOption);
        mChooseClockDayListView.setAdapter(alarmOptionAdapter);
        mAlarmOptionPresenter.updateAdapter(alarmOptionAdapter);
    }
    private void initOnClick() {
        mChooseClockDayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAlarmOptionPresenter.onItemClick(view,position);
            }
        });
    }
    private void initMenu() {
        // The up arrow is routed to the presenter's goBack, the same path the hardware back key
        // takes.
        setDisplayHomeAsUpEnabled(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d(TAG, "initToorBar");
                mAlarmOptionPresenter.goBack();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            // The back key is consumed by returning true after goBack, so the default back
            // handling never runs; every other key falls through to super.
            case KeyEvent.KEYCODE_BACK:
                mAlarmOptionPresenter.goBack();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
