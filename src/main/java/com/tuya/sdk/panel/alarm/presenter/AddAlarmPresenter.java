/*
 * Drives the screen that creates or edits one alarm timer. The constructor restores each data
 * point's chosen option from the stored timer value, pushes the point list to the view and picks a
 * model by whether a task name was given. saveData does the reverse: it writes the chosen time and
 * options back into the timer bean and asks the model to add it (mode 0) or edit it (mode 1).
 * handleMessage then either posts the saved timer through EventSender and finishes the activity,
 * or shows the error text.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.panel.alarm.activity.AlarmOptionActivity;
import com.tuya.sdk.panel.alarm.model.AlarmSettingModel;
import com.tuya.sdk.panel.alarm.model.DpAlarmSettingModel;
import com.tuya.sdk.panel.alarm.model.IAlarmSettingModel;
import com.tuya.sdk.panel.alarm.view.IAddAlarmView;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.common.utils.ToastUtil;
import com.tuya.sdk.panel.event.EventSender;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.panel.bean.AlarmDpBean;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddAlarmPresenter extends BasePresenter {
    private static final String TAG = AddAlarmPresenter.class.getSimpleName();
    public static final int CHOOSE_DAY_OK = 1001;
    protected Activity mActivity;
    /**
     * for task name
     */
    protected String mTaskName = "";
    protected IAlarmSettingModel mModel;
    private IAddAlarmView mAddAlarmView;
    /**
     * Shared between the view and the model: its AlarmDpBean list holds the per-point selections,
     * and its mode sends saveData to addTimer (0) or editTimer (1).
     */
    private AlarmTimerWrapperBean mAlarmTimerWrapperBean;

    public AddAlarmPresenter(Activity activity, IAddAlarmView view, AlarmTimerWrapperBean alarmTimerWrapperBean, String taskName) {
        mActivity = activity;
        mAddAlarmView = view;
        mAlarmTimerWrapperBean = alarmTimerWrapperBean;
        // Selections are restored before the view is updated so that the view shows them.
        buildSelectItem();
        mAddAlarmView.update(mAlarmTimerWrapperBean.getAlarmDpBeanList());
        // Must be set before initModel, because the model choice reads it.
        mTaskName = taskName;
        initModel();
        initTimeMode();
    }

    protected void initModel() {
        if(TextUtils.isEmpty(mTaskName)){
            // A null or empty task name selects AlarmSettingModel, otherwise DpAlarmSettingModel;
            // both models receive this presenter's mHandler.
            mModel = new AlarmSettingModel(mActivity,mHandler);
        }else {
            mModel = new DpAlarmSettingModel(mActivity,mHandler, mTaskName);
        }
    }

    private void initTimeMode() {
        if (CommonUtil.isTimeMode12Hour(mActivity)){
            mAddAlarmView.updateTimeMode(IAddAlarmView.TIME_MODE.MODE_12);
        }else {
            mAddAlarmView.updateTimeMode(IAddAlarmView.TIME_MODE.MODE_24);
        }
    }

    /**
     * build Selected Item from the timer value and the dp schema
     */
    private void buildSelectItem() {
        // Mode 0 leaves realSelected untouched; a stored value is only parsed for mode 1 and other
        // non-zero modes.
        if(mAlarmTimerWrapperBean.getMode()==0)
            return;
        // Without a cached schema for the device the point types are unknown, so nothing is
        // restored.
        Map<String, SchemaBean> schema = TuyaHomeSdk.getDataInstance().getSchema(mAlarmTimerWrapperBean.getDevId());
        if(schema==null){
            return;
        }
        // The stored value is a JSON object from dp id to raw value, the same shape saveData
        // writes, e.g. {"1":true,"2":"low"}.
        Map<String,Object> valueMap = JSONObject.parseObject(
                mAlarmTimerWrapperBean.getAlarmTimerBean().getValue(),
                new TypeReference<Map<String, Object>>() {});
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            SchemaBean schemaBean = schema.get(entry.getKey());
            Object value = entry.getValue();
            List<AlarmDpBean> alarmDpBeanList = mAlarmTimerWrapperBean.getAlarmDpBeanList();
            for (AlarmDpBean alarmDpBean : alarmDpBeanList) {
                // Only the AlarmDpBean whose dp id equals the JSON key is updated.
                if(!alarmDpBean.getDpId().equals(key)){
                    continue;
                }
                List<Object> rangeKeys = alarmDpBean.getRangeKeys();
                alarmDpBean.getRangeValues();
                // Each branch casts the value to the schema type and sets realSelected to the
                // index of the equal range key; if several keys match, the last one wins. For
                // bool, true with rangeKeys [true,false] gives index 0.
                if ("bool".equals(schemaBean.getSchemaType())) {
                    boolean realValue = (boolean) value;
                    for (int i = 0; i < rangeKeys.size(); i++) {
                        Boolean rangeKey = (Boolean) rangeKeys.get(i);
                        // Null range keys are skipped so that the unboxing in the comparison
                        // cannot throw.
                        if(rangeKey==null)continue;
                        if(rangeKey == realValue){
                            alarmDpBean.setRealSelected(i);
                        }
                    }
                }else if("enum".equals(schemaBean.getSchemaType())
                        || "string".equals(schemaBean.getSchemaType())){
                    String realValue = (String) value;
                    for (int i = 0; i < rangeKeys.size(); i++) {
                        String rangeKey = (String) rangeKeys.get(i);
                        if(realValue.equals(rangeKey)){
                            alarmDpBean.setRealSelected(i);
                        }
                    }
                }else if("value".equals(schemaBean.getSchemaType())){
                    // Numbers are compared through their text, so a JSON 25 matches a range key of
                    // 25, 25L or "25".
                    int realValue = Integer.parseInt(value.toString());
                    for (int i = 0; i < rangeKeys.size(); i++) {
                        if(rangeKeys.get(i)==null)continue;
                        int rangeKey = Integer.parseInt(rangeKeys.get(i).toString());
                        if(rangeKey == realValue){
                            alarmDpBean.setRealSelected(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * The chosen loops come back in onActivityResult under request code CHOOSE_DAY_OK.
     */
    public void gotoRepeateActivity(String repeatMode) {
        Intent intent = new Intent(mActivity, AlarmOptionActivity.class);
        intent.putExtra("extra_choose_day_mode", repeatMode);
        intent.putExtra("mode", "mode_choose_day");
        intent.putExtra("extra_title_background_color", mAddAlarmView.getTitleSegmentColor());
        mActivity.startActivityForResult(intent, CHOOSE_DAY_OK);
    }

    /**
     * Codes 12 and 14 carry an AlarmTimerBean and close the screen through notifyAlarmList; 13 and
     * 15 carry a Result whose error is shown. It returns true for these four codes and otherwise
     * returns what the base handler returns.
     */
    public boolean handleMessage(Message msg) {
        boolean deal = true;
        switch (msg.what) {
            case 12:
                notifyAlarmList((AlarmTimerBean) msg.obj);
                break;
            case 14:
                notifyAlarmList((AlarmTimerBean) msg.obj);
                break;
            case 13:
            case 15:
                ToastUtil.showToast(mActivity, ((Result) msg.obj).getError());
                break;
            default:
                deal = super.handleMessage(msg);
        }
        return deal;
    }

    protected void addTimer(AlarmTimerWrapperBean alarmTimerWrapperBean) {
        mModel.addTimer(alarmTimerWrapperBean);
    }

    protected void editTimer(AlarmTimerWrapperBean alarmTimerWrapperBean) {
        mModel.editTimer(alarmTimerWrapperBean);
    }

    protected void notifyAlarmList(AlarmTimerBean timerBean) {
        L.d(TAG,"notifyAlarmList");
        EventSender.addTimer(timerBean);
        mActivity.finish();
    }

    public void saveData() {
        // Hour and minute are each passed through CommonUtil.formatTimer and joined with a colon.
        mAlarmTimerWrapperBean.getAlarmTimerBean().setTime(CommonUtil.formatTimer(mAddAlarmView.getHour()) + ":" + CommonUtil.formatTimer(mAddAlarmView.getMinute()));
        HashMap<String,Object> dpMap = new HashMap<>();
        List<AlarmDpBean> alarmDpBeanList = mAlarmTimerWrapperBean.getAlarmDpBeanList();
        for (AlarmDpBean dpBean : alarmDpBeanList) {
            // Each point stores the range key at its realSelected index, e.g. rangeKeys
            // [true,false] with realSelected 1 stores false; realSelected must be a valid index
            // into rangeKeys.
            dpMap.put(dpBean.getDpId(), dpBean.getRangeKeys().get(dpBean.getRealSelected()));
        }
        mAlarmTimerWrapperBean.getAlarmTimerBean().setValue(JSONObject.toJSONString(dpMap));
        // Any mode other than 0 or 1 saves nothing.
        if (mAlarmTimerWrapperBean.getMode() == 0)
            addTimer(mAlarmTimerWrapperBean);
        else if (mAlarmTimerWrapperBean.getMode() == 1)
            editTimer(mAlarmTimerWrapperBean);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHOOSE_DAY_OK:
                // A cancelled chooser leaves loops unchanged; data is read only after RESULT_OK.
                if (resultCode != Activity.RESULT_OK) break;
                String mode = data.getStringExtra(ChooseDayPresenter.EXTRA_CHOOSE_DAY);
                mAlarmTimerWrapperBean.getAlarmTimerBean().setLoops(mode);
                mAddAlarmView.setRepeatShowTime(mode);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cast requires every model assigned in initModel to extend BaseModel.
        if(mModel!=null)
            ((BaseModel) mModel).onDestroy();
    }
}
