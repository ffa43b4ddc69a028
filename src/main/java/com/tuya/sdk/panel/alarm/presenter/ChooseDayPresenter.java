/*
 * Edits a seven-character day flag string for a repeat picker screen. initOption must run first,
 * since every other method reads the string it sets. Item clicks flip one flag and update a mark
 * view. updateAdapter hands the day labels and flags to the list. goBack returns the edited string
 * to the calling activity as a result extra and finishes it.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.sdk.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;

/**
 * Weekday picker. The option is seven '0' or '1' characters, Sunday first, e.g. "0111110" selects
 * Monday to Friday.
 */
public class ChooseDayPresenter extends AlarmOptionPresenter {

    private static final String TAG = ChooseDayPresenter.class.getSimpleName();
    public static final String EXTRA_CHOOSE_DAY = "extra_choose_day";
    /**
     * Label resource ids in the same Sunday-first order as the flag string, so label i describes
     * character i.
     */
    private static final int[] sWeekDay = new int[]{
            R.string.sunday,
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday
    };
    private Activity mActivity;
    private ArrayList<Integer> mOptionItem ;
    /**
     * Null until initOption runs.
     */
    private String mOption;

    public ChooseDayPresenter(Activity activity) {
        super(activity);
        mActivity = activity;
        initData();
    }

    private void initData() {
        mOptionItem = new ArrayList<>();
        // All seven labels are added, so list positions run 0 to 6, matching flag indices.
        for (int i = 0; i < 7; i++) {
            mOptionItem.add(sWeekDay[i]);
        }
    }
    @Override
    public void initOption(String mode) {
        mOption = mode;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Each clicked view's tag holds the view that shows the selected mark.
        View markView = (View) view.getTag();
        // Position must be 0 to 6 and the string at least seven characters long, or charAt and
        // substring throw.
        char choose = mOption.charAt(position);
        // Selected days hide the view and unselected days show it.
        markView.setVisibility('1'==choose?View.GONE:View.VISIBLE);
        String before = mOption.substring(0, position);
        String after = "";
        if(position<7){
            // For position 6 this is substring(7, 7), an empty string, so the last day flips with
            // nothing after it.
            after = mOption.substring(position+1, 7);
        }
        // Flips only the clicked day's flag, e.g. "0000000" with position 1 becomes "0100000".
        mOption = before+('1'==choose?'0':'1')+after;
    }

    @Override
    public void goBack() {
        L.d(TAG,"option");
        Intent intent = new Intent();
        // RESULT_OK is sent even when no day was changed.
        intent.putExtra(EXTRA_CHOOSE_DAY, mOption);
        mActivity.setResult(Activity.RESULT_OK, intent);
        mActivity.finish();
    }

    @Override
    public void updateAdapter(AlarmOptionAdapter alarmOptionAdapter) {
        alarmOptionAdapter.setOptionList(mOptionItem,mOption);
        alarmOptionAdapter.notifyDataSetChanged();
    }


    @Override
    public void initTitle(Toolbar view) {
        view.setTitle(R.string.repeat);
    }
}
