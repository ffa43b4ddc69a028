/*
 * Lets the user pick between opening and closing the device in a two-row option list, and returns
 * the choice to the calling activity. The choice is kept as a two-character string in which '1'
 * marks the selected row, e.g. "10" for the first row.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.sdk.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuya.smart.R;

import java.util.ArrayList;

public class AlarmOnOffPresenter extends AlarmOptionPresenter {

    public static final String EXTRA_ON_OFF = "extra_on_off";
    public ArrayList<Integer> mItemList = new ArrayList<>();
    private final Activity mActivity;
    private String mOption;
    private AlarmOptionAdapter mAdapter;

    public AlarmOnOffPresenter(Activity activity){
        super(activity);
        mActivity = activity;
        mItemList.add(R.string.open_device);
        mItemList.add(R.string.close_device);
    }

    @Override
    public void goBack() {
        Intent intent = new Intent();
        // mOption is returned as it stands, and is null if initOption was never called.
        intent.putExtra(EXTRA_ON_OFF, mOption);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    @Override
    public void updateAdapter(AlarmOptionAdapter alarmOptionAdapter) {
        mAdapter = alarmOptionAdapter;
        alarmOptionAdapter.setOptionList(mItemList,mOption);
        alarmOptionAdapter.notifyDataSetChanged();
    }

    @Override
    public void initTitle(Toolbar toolbarTopView) {
        toolbarTopView.setTitle(R.string.device_on_off);
    }

    @Override
    public void initOption(String option) {
        mOption = option;
    }

    @Override
    public void onItemClick(View view, int position) {
        // initOption and updateAdapter must run before any click, and mOption needs at least
        // position+1 characters. Clicking the unselected row swaps the string, e.g. position 1 on
        // "10" gives "01"; clicking the selected row keeps it.
        char choose = mOption.charAt(position);
        if('0'==choose){//not selected
            mOption = position==0?"10":"01";
        }
        mAdapter.setOptionList(mItemList,mOption);
        mAdapter.notifyDataSetChanged();
    }
}
