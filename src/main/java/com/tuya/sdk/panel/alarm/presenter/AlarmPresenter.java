/*
 * Runs the list of alarm timers for one gateway and device. Construction stores the context,
 * registers on the TuyaSdk event bus, seeds each data point's realSelected, picks a model by task
 * name and asks it for the list. handleMessage turns handler messages into view updates and
 * EventSender notices, and each AlarmTimerEventModel received triggers a fresh load. Opening an
 * item or the add action builds an AlarmTimerWrapperBean and starts AlarmSettingActivity;
 * onDestroy unregisters from the bus and destroys the model.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.tuya.sdk.panel.alarm.activity.AlarmSettingActivity;
import com.tuya.sdk.panel.alarm.adapter.AlarmListAdapter;
import com.tuya.sdk.panel.alarm.model.AlarmModel;
import com.tuya.sdk.panel.alarm.model.DpAlarmModel;
import com.tuya.sdk.panel.alarm.model.IAlarmModel;
import com.tuya.sdk.panel.alarm.view.IAlarmListView;
import com.tuya.sdk.panel.common.utils.DialogUtil;
import com.tuya.sdk.panel.common.utils.ToastUtil;
import com.tuya.sdk.panel.event.AlarmTimerEvent;
import com.tuya.sdk.panel.event.EventSender;
import com.tuya.sdk.panel.event.type.AlarmTimerEventModel;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.panel.bean.AlarmDpBean;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmPresenter extends BasePresenter implements AlarmListAdapter.OnModifyTimerListener, AlarmTimerEvent {
    private static final String TAG = AlarmPresenter.class.getSimpleName();
    protected IAlarmListView mView;
    protected IAlarmModel mModel;
    protected Activity mActivity;
    protected String mGwId;
    /**
     * The same list object is placed into every wrapper built by getAlarmTimerWrapperBean.
     */
    private List<AlarmDpBean> mAlarmDpBeanList;
    private String mDevId;
    /**for task name*/
    private String mTaskName = "";
    /**
     * Read from the launching intent. 1 forces loops "0000000", 2 forces "1111111", and any other
     * value keeps the timer's own loops; it is also forwarded to the setting screen.
     */
    private int mRepeatMode = 0;

    public AlarmPresenter(Activity ctx, IAlarmListView view, String gwId, String devId, String taskName, List<AlarmDpBean> dpList){
        // Set before baseConstructor because initModel reads it; refreshData runs last because it
        // needs the model that baseConstructor creates.
        mTaskName = taskName;
        baseConstructor(ctx,view,gwId,devId,dpList);
        refreshData();
    }

    /**
     * Leaves every field unset for subclasses, which must call baseConstructor themselves;
     * mTaskName then stays empty, so the default initModel picks AlarmModel.
     */
    protected AlarmPresenter(){
    }

    protected void baseConstructor(Activity ctx, IAlarmListView view, String gwId, String devId, List<AlarmDpBean> dpList){
        mActivity = ctx;
        mView = view;
        mAlarmDpBeanList = dpList;
        mGwId = gwId;
        mDevId = devId;
        // Paired with the unregister in onDestroy; this registration is what lets onEvent reload
        // the list.
        TuyaSdk.getEventBus().register(this);
        initData();
        initModel();
    }

    protected void initModel() {
        if(TextUtils.isEmpty(mTaskName)){
            mModel = new AlarmModel(mActivity,mHandler);
        }else {
            mModel = new DpAlarmModel(mActivity,mHandler, mTaskName, mDevId);
        }
    }

    private void initData(){
        mRepeatMode = mActivity.getIntent().getIntExtra("extra_repeat_mode",0);
        for (AlarmDpBean dpBean : mAlarmDpBeanList) {
            // Starts each point's working selection from its selected value before any edit.
            dpBean.setRealSelected(dpBean.getSelected());
        }
    }

    /**
     * Codes 95 and 97 carry an AlarmTimerBean, which is sent through EventSender and then used to
     * update or remove its row. 96 and 98 carry a Result whose error is shown, and for 96 the
     * Result's obj timer resets the row's switch. 99 reads the list from the bundle. Handled or
     * not, the base handler's result is returned.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 95:
                AlarmTimerBean alarmBean = (AlarmTimerBean) msg.obj;
                EventSender.modifyTimer(alarmBean);
                mView.updateListSwitchButton(alarmBean);
                break;
            case 96:
                Result result1 = (Result) msg.obj;
                ToastUtil.showToast(mActivity,result1.getError());
                AlarmTimerBean bean = (AlarmTimerBean) result1.obj;
                mView.updateListSwitchButton(bean);
                break;
            case 97:
                AlarmTimerBean alarmTimerBean = (AlarmTimerBean) msg.obj;
                EventSender.deleteTimer(alarmTimerBean);
                mView.delete(alarmTimerBean);
                break;
            case 98:
                Result result = (Result) msg.obj;
                ToastUtil.showToast(mActivity,result.getError());
                break;
            case 99:
                L.d(TAG,"getAlarmTimerList onSuccess");
                Bundle bundle = msg.getData();
                ArrayList<AlarmTimerBean> list = new ArrayList<>();
                ArrayList<Parcelable> parcelables = bundle.getParcelableArrayList("key_refresh_data");
                // A missing list is shown as an empty list rather than leaving the view unchanged.
                if (parcelables != null) {
                    for (Parcelable parcelable : parcelables) {
                        list.add((AlarmTimerBean) parcelable);
                    }
                }
                mView.update(list);
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    protected void refreshData(){
        mModel.refreshData(mGwId);
    }

    private void deleteTimer(AlarmTimerBean alarmTimerBean){
        mModel.deleteTimer(alarmTimerBean);
    }

    public void gotoAddAlarmActivity(AlarmTimerBean alarmTimerBean) {
        Intent intent = new Intent(mActivity, AlarmSettingActivity.class);
        AlarmTimerWrapperBean alarmTimerWrapperBean = getAlarmTimerWrapperBean(alarmTimerBean);
        intent.putExtra("GWTIMER", alarmTimerWrapperBean);
        intent.putExtra("extra_repeat_mode", mRepeatMode);
        intent.putExtra("extra_title_background_color", mView.getTitleColorSegment());
        // The task name is sent only when it is non-empty.
        if(!TextUtils.isEmpty(mTaskName)){
            intent.putExtra("extro_task_name", mTaskName);
        }
        mActivity.startActivity(intent);
    }

    @NonNull
    protected AlarmTimerWrapperBean getAlarmTimerWrapperBean(AlarmTimerBean alarmTimerBean) {
        // A null timer means a new one: mode 0 and the current time as HH:mm, e.g. 08:05. An
        // existing timer gets mode 1 and is wrapped as it is, so the loop override below also
        // changes the caller's bean.
        AlarmTimerWrapperBean alarmTimerWrapperBean = new AlarmTimerWrapperBean();
        if (null == alarmTimerBean) {
            alarmTimerWrapperBean.setMode(0);
            AlarmTimerBean alarmTimerBean1 = new AlarmTimerBean();
            alarmTimerBean1.setTime(getNowTime());
            alarmTimerWrapperBean.setAlarmTimerBean(alarmTimerBean1);
        } else {
            alarmTimerWrapperBean.setMode(1);
            alarmTimerWrapperBean.setAlarmTimerBean(alarmTimerBean);
        }
        switch (mRepeatMode){
            case 1:
                alarmTimerWrapperBean.getAlarmTimerBean().setLoops("0000000");
                break;
            case 2:
                alarmTimerWrapperBean.getAlarmTimerBean().setLoops("1111111");
                break;
            default:
                break;
        }
        alarmTimerWrapperBean.setGwId(mGwId);
        alarmTimerWrapperBean.setDevId(mDevId);
        alarmTimerWrapperBean.setAlarmDpBeanList(mAlarmDpBeanList);
        return alarmTimerWrapperBean;
    }

    private String getNowTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "HH:mm", Locale.US);
        return simpleDateFormat.format(new Date());
    }

    public void gotoAddAlarmActivity() {
        gotoAddAlarmActivity(null);
    }

    public void onAlarmLongClick(final AlarmTimerBean alarmTimerBean) {
        DialogUtil.listSelectDialog(mActivity, mActivity.getString(R.string.ty_simple_confirm_title),
                new String[]{mActivity.getString(R.string.operation_delete)}, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                        // The dialog has a single entry, so only position 0 deletes.
                        switch (p) {
                            case 0:
                                deleteTimer(alarmTimerBean);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    public void onEvent(AlarmTimerEventModel alarmTimerEventModel) {
        L.d(TAG,"onEvent");
        // Every timer event reloads the whole list from the model.
        refreshData();
    }

    @Override
    public void modifyTimer(AlarmTimerBean alarmTimerBean, int value) {
        // Forwards the adapter's request and its value to the model unchanged.
        mModel.modifyTimer(alarmTimerBean, value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TuyaSdk.getEventBus().unregister(this);
        // The cast requires every IAlarmModel assigned in initModel to extend BaseModel.
        if(mModel!=null)
            ((BaseModel) mModel).onDestroy();
    }
}
