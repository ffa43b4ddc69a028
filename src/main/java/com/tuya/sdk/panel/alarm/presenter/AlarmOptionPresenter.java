/*
 * Abstract base for option-picking screens: each subclass supplies the title, the starting option
 * string, the adapter contents, the click handling and the result returned on goBack.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.tuya.sdk.panel.alarm.adapter.AlarmOptionAdapter;
import com.tuya.smart.android.mvp.presenter.BasePresenter;

public abstract class AlarmOptionPresenter extends BasePresenter {
    private final Activity mActivity;

    public AlarmOptionPresenter(Activity activity) {
        mActivity = activity;
    }

    public abstract void goBack();

    public abstract void updateAdapter(AlarmOptionAdapter alarmOptionAdapter);

    public abstract void initTitle(Toolbar toolbarTopView);

    public abstract void initOption(String option);

    public abstract void onItemClick(View view, int position);
}
