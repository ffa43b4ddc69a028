/*
 * Shows a device's alarm timers in a vertical list and lets the user open, long-press, toggle or
 * add them. onCreate reads the intent extras first, then builds the toolbar and views, then the
 * presenter, and finally the adapter. The adapter registers the presenter as its modify-timer
 * listener, and its click handlers call the presenter. The presenter reports back through the
 * IAlarmListView callbacks update, delete and updateListSwitchButton, which switch between the
 * list and the empty-content placeholder. Adding a timer is capped at 30 entries.
 */
package com.tuya.sdk.panel.alarm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.panel.alarm.adapter.AlarmListAdapter;
import com.tuya.sdk.panel.alarm.presenter.AlarmPresenter;
import com.tuya.sdk.panel.alarm.recyclerView.HorizontalDividerItemDecoration;
import com.tuya.sdk.panel.alarm.recyclerView.OnItemClickListener;
import com.tuya.sdk.panel.alarm.recyclerView.OnItemLongClickListener;
import com.tuya.sdk.panel.alarm.utils.WidgetUtils;
import com.tuya.sdk.panel.alarm.view.IAlarmListView;
import com.tuya.sdk.panel.base.activity.ToolbarActivity;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.common.utils.DialogUtil;
import com.tuya.smart.R;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.panel.bean.AlarmDpBean;

import java.util.ArrayList;
import java.util.List;

public class AlarmActivity extends ToolbarActivity implements IAlarmListView {
    private static final String TAG = "AlarmActivity";
    public static final String EXTRA_GWID = "extra_gwid";
    public static final String EXTRA_DEVID = "extra_devid";
    public static final String EXTRA_TASK_NAME = "extra_task_name";
    public static final String EXTRA_DP = "extra_dp";
    public static final String EXTRA_REPEAT_MODE = "extra_repeat_mode";
    public static final String EXTRA_TITLE_BACKGROUND_COLOR = "extra_title_background_color";
    protected String mGwId;
    protected String mDevId;
    /**
     * Read from the group-id extra key declared on NewDpAlarmActivity, and -1 when the intent does
     * not carry it.
     */
    protected long mGroupId;
    protected String mTaskName;
    protected List<AlarmDpBean> mAlarmDpBeanList;
    protected AlarmPresenter mAlarmPresenter;
    protected RecyclerView mRecyclerView;
    protected View mNoneDataTip;
    private TextView mTVTipView;
    /**
     * 0 means no custom toolbar color was supplied; any other value is applied to the toolbar in
     * initView.
     */
    private int mTitleColor = 0;

    private AlarmListAdapter mAlarmListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_activity_alarm);

        // Must come first: initView reads mTitleColor, and the presenter and adapter consume the
        // ids and the dp list set here.
        getExtraData();
        initToolbar();
        initView();
        // Must come before initAdapter, which hands mAlarmPresenter to the adapter as a listener;
        // in the reverse order the adapter would store null.
        initPresenter();
        initAdapter();

    }

    protected void getExtraData() {
        mGwId = getIntent().getStringExtra(EXTRA_GWID);
        mDevId = getIntent().getStringExtra(EXTRA_DEVID);
        mGroupId = getIntent().getLongExtra(NewDpAlarmActivity.EXTRA_GROUP_ID, -1);
        mTaskName = getIntent().getStringExtra(EXTRA_TASK_NAME);
        // EXTRA_DP holds a JSON array string that is parsed into AlarmDpBean objects; when the
        // parse yields null, the check below substitutes an empty list so the presenter and
        // adapter never receive null.
        mAlarmDpBeanList = JSONObject.parseArray(getIntent().getStringExtra(EXTRA_DP), AlarmDpBean.class);
        if (null == mAlarmDpBeanList) {
            mAlarmDpBeanList = new ArrayList<>();
        }
        mTitleColor = getIntent().getIntExtra(EXTRA_TITLE_BACKGROUND_COLOR, 0);
    }

    private void initAdapter() {
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(this);
        mlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mlayoutManager);

        HorizontalDividerItemDecoration decoration = new HorizontalDividerItemDecoration.Builder(AlarmActivity.this)
                .color(getResources().getColor(R.color.line_color))
                .sizeResId(R.dimen.single_pix)
                .build();
        mRecyclerView.addItemDecoration(decoration);
        boolean isTimeMode12 = CommonUtil.isTimeMode12Hour(getApplicationContext());
        // The adapter starts with an empty list; rows only arrive later through update().
        mAlarmListAdapter = new AlarmListAdapter(AlarmActivity.this, R.layout.panel_list_device_detail_time, new ArrayList<AlarmTimerBean>(), isTimeMode12);
        mAlarmListAdapter.setDpBean(mAlarmDpBeanList);
        mAlarmListAdapter.setGwId(mGwId);
        mAlarmListAdapter.setDevId(mDevId);
        mAlarmListAdapter.setGroupId(mGroupId);
        mAlarmListAdapter.setOnModifyTimerListener(mAlarmPresenter);
        mAlarmListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // The position indexes the adapter's current data, so the tapped row's own
                // AlarmTimerBean is handed to the presenter for editing.
                mAlarmPresenter.gotoAddAlarmActivity(mAlarmListAdapter.getData().get(position));
            }
        });

        mAlarmListAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {

                mAlarmPresenter.onAlarmLongClick(mAlarmListAdapter.getData().get(position));
            }
        });

        mRecyclerView.setAdapter(mAlarmListAdapter);
    }

    public void addAlarm() {
        mAlarmPresenter.gotoAddAlarmActivity();
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_clock_time);
        mNoneDataTip = findViewById(R.id.list_background_tip);
        findViewById(R.id.tv_add_clock_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With 29 timers listed the add flow opens; at 30 or more the limit dialog is
                // shown instead.
                if (mAlarmListAdapter.getData().size() < 30) {
                    addAlarm();
                } else {
                    showAlarmOutLimitDialog();
                }
            }
        });
        mTVTipView = (TextView) findViewById(R.id.tv_timer_tip);

        setTitle(getString(R.string.add_alarm_timer));
        setDisplayHomeAsUpEnabled();
        // The check matches the getIntExtra default of 0, so the toolbar keeps its themed
        // background when no color was passed.
        if (0 != mTitleColor) {
            mToolBar.setBackgroundColor(mTitleColor);
        }
        WidgetUtils.checkNoneContentLayout(this, mNoneDataTip, R.attr.icon_none_content, getString(R.string.no_timer_data));

    }

    private void showAlarmOutLimitDialog() {
        // The dialog has only a message and one cancel-labelled button whose handler adds no
        // behaviour.
        DialogUtil.customDialog(this, null, getString(R.string.timer_add_out_limited), getString(R.string.cancel_tip),
                null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }


    protected void initPresenter() {
        mAlarmPresenter = new AlarmPresenter(this, this, mGwId, mDevId, mTaskName, mAlarmDpBeanList);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its own resources when the screen goes away.
        mAlarmPresenter.onDestroy();
    }

    @Override
    public void update(ArrayList<AlarmTimerBean> groupList) {
        // A null list and an empty list are both treated as no data: the list and its tip text are
        // hidden and the empty placeholder is shown. The adapter null check still lets the
        // visibility switch happen if no adapter exists.
        if (groupList != null && groupList.size() > 0) {
            if (mAlarmListAdapter != null) {
                mAlarmListAdapter.setData(groupList);
                mAlarmListAdapter.notifyDataSetChanged();
            }
            mNoneDataTip.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mTVTipView.setVisibility(View.VISIBLE);
        } else {
            mNoneDataTip.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mTVTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateListSwitchButton(final AlarmTimerBean timing) {
        mAlarmListAdapter.setSwitchButtonChecked(timing);
    }

    @Override
    public void delete(final AlarmTimerBean timing) {
        if (mAlarmListAdapter != null) {
            mAlarmListAdapter.deleteData(timing);
            // Only the removal of the last row switches to the empty state; other deletions leave
            // the visibility as it is.
            if (mAlarmListAdapter.getItemCount() < 1) {
                mNoneDataTip.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mTVTipView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getTitleColorSegment() {
        return mTitleColor;
    }
}
