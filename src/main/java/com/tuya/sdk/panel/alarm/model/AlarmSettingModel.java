/*
 * Model for adding and editing a gateway device timer: each call goes through OldAlarmBussiness
 * using the gateway id, device id and timer bean from the wrapper, and posts the outcome to the
 * shared handler. Add posts 12 on success and 13 on failure; edit posts 12 on success and 15 on
 * failure. Failure messages carry a Result with the server's error code and text, success messages
 * carry the timer bean that was sent.
 */
package com.tuya.sdk.panel.alarm.model;

import android.content.Context;
import android.os.Message;

import com.tuya.sdk.panel.alarm.business.OldAlarmBussiness;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;

public class AlarmSettingModel extends BaseModel implements IAlarmSettingModel {
    private static final String TAG = "AlarmSettingMedel";

    /**
     * Created in the constructor and released in onDestroy.
     */
    private OldAlarmBussiness oldAlarmBussiness;

    public AlarmSettingModel(Context ctx, SafeHandler handler) {
        super(ctx, handler);
        oldAlarmBussiness = new OldAlarmBussiness();

    }


    @Override
    public void addTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

        // The Integer returned by the server is not used; success reports back the bean the caller
        // supplied.
        oldAlarmBussiness.addAlarmTimer(alarmTimerWrapperBean.getGwId(), alarmTimerWrapperBean.getDevId(), alarmTimerWrapperBean.getAlarmTimerBean(), new Business.ResultListener<Integer>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Integer bizResult, String apiName) {
                // Errors are copied from the response into a Result so the handler sees one error
                // shape across models.
                Result result = new Result();
                result.errorCode = bizResponse.getErrorCode();
                result.error = bizResponse.getErrorMsg();
                Message msg = new Message();
                msg.what = 13;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Integer bizResult, String apiName) {
                L.d(TAG, "addTimer onSuccess");
                Message msg = new Message();
                msg.what = 12;
                msg.obj = alarmTimerWrapperBean.getAlarmTimerBean();
                mHandler.sendMessage(msg);
            }
        });

    }

    @Override
    public void editTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBean();
        // Every edited timer is sent with status 1 whatever it held before; the null check only
        // guards this step, and the bean is still passed to updateAlarmTimer, which reads its id.
        if (alarmTimerBean != null) {
            alarmTimerBean.setStatus(1);
        }
        oldAlarmBussiness.updateAlarmTimer(alarmTimerWrapperBean.getGwId(), alarmTimerWrapperBean.getDevId(), alarmTimerWrapperBean.getAlarmTimerBean(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                Result result = new Result();
                result.errorCode = bizResponse.getErrorCode();
                result.error = bizResponse.getErrorMsg();
                Message msg = new Message();
                msg.what = 15;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                Message msg = new Message();
                // Edit success reuses code 12, the same code as a successful add.
                msg.what = 12;
                msg.obj = alarmTimerWrapperBean.getAlarmTimerBean();
                mHandler.sendMessage(msg);
            }
        });


    }

    @Override
    public void onDestroy() {
        // The business object is shut down here, unlike in AlarmModel, whose onDestroy is empty.
        oldAlarmBussiness.onDestroy();
    }
}
