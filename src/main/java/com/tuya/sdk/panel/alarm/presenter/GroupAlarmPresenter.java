/*
 * Lists the timers of one device group and opens the group editor for a chosen timer. The
 * constructor runs baseConstructor, then stores the group id and creates GroupAlarmModel, and only
 * then calls refreshData, which needs both. refreshData shows loading, fetches the group's timers
 * and hands them to the list view. Every wrapper built for a timer is stamped with the group id,
 * so the editor started with it knows which group to save to.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tuya.sdk.panel.alarm.activity.GroupAddAlarmActivity;
import com.tuya.sdk.panel.alarm.model.GroupAlarmModel;
import com.tuya.sdk.panel.alarm.view.IAlarmListView;
import com.tuya.smart.R;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.panel.bean.AlarmDpBean;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.android.panel.utils.ProgressUtil;
import com.tuya.smart.sdk.api.IGetGroupAlarmCallback;

import java.util.ArrayList;
import java.util.List;

public class GroupAlarmPresenter extends AlarmPresenter {
    private static final String TAG = "GroupAlarmPresenter";
    private GroupAlarmModel mGroupAlarmModel;
    private long mGroupId;

    public GroupAlarmPresenter(Activity ctx,
                               IAlarmListView view,
                               String gwId,
                               String devId,
                               long groupId,
                               List<AlarmDpBean> dpBeanList) {
        // Runs before the group fields are assigned, so overridden methods called from it would
        // still see mGroupId as 0 and mGroupAlarmModel as null.
        baseConstructor(ctx, view, gwId, devId, dpBeanList);
        this.mGroupId = groupId;
        this.mGroupAlarmModel = new GroupAlarmModel();
        this.refreshData();
    }

    @Override
    protected void initModel() {
        super.initModel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGroupAlarmModel != null) {
            // Releases the group model after the base presenter's own cleanup.
            mGroupAlarmModel.destory();
        }
    }

    @Override
    protected void refreshData() {
        ProgressUtil.showLoading(mActivity, R.string.loading);
        // On success the view receives the server list as is. On error only the loading indicator
        // is hidden and the view is not updated.
        mGroupAlarmModel.getGroupAlarmList(mGroupId, new IGetGroupAlarmCallback() {
            @Override
            public void onSuccess(ArrayList<AlarmTimerBean> bizResult) {
                ProgressUtil.hideLoading();
                mView.update(bizResult);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                ProgressUtil.hideLoading();
            }
        });
    }

    @NonNull
    @Override
    protected AlarmTimerWrapperBean getAlarmTimerWrapperBean(AlarmTimerBean bean) {
        // Reuses the base wrapper for whatever bean is passed in and only adds the group id.
        AlarmTimerWrapperBean timerWrapperBean = super.getAlarmTimerWrapperBean(bean);
        timerWrapperBean.setGroupId(mGroupId);
        return timerWrapperBean;
    }

    /**
     * 添加定时
     */
    @Override
    public void gotoAddAlarmActivity(AlarmTimerBean timerBean) {
        Intent intent = new Intent(mActivity, GroupAddAlarmActivity.class);
        AlarmTimerWrapperBean timerWrapperBean = getAlarmTimerWrapperBean(timerBean);
        // The whole wrapper, group id included, travels to GroupAddAlarmActivity as the "GWTIMER"
        // extra.
        intent.putExtra("GWTIMER", timerWrapperBean);
        mActivity.startActivity(intent);
    }

}
