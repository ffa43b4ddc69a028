/*
 * Model for the gateway alarm-timer list: refresh, delete and enable/disable each call
 * OldAlarmBussiness and turn its asynchronous callback into a Message posted to the shared
 * SafeHandler from BaseModel. Message codes pair up per operation: refresh 99 on success and 100
 * on failure, delete 97 and 98, status change 95 and 96. DpAlarmModel posts the same codes, so
 * whatever reads the handler works with either implementation.
 */
package com.tuya.sdk.panel.alarm.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.tuya.sdk.panel.alarm.business.OldAlarmBussiness;
import com.tuya.sdk.panel.alarm.utils.MessageUtil;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;

public class AlarmModel extends BaseModel implements IAlarmModel {
    private static final String TAG = "AlarmModel";
    /**
     * Created once in the constructor and used by every operation.
     */
    private OldAlarmBussiness oldAlarmBussiness;

    public AlarmModel(Context ctx, SafeHandler handler) {
        super(ctx, handler);

        oldAlarmBussiness = new OldAlarmBussiness();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void refreshData(String mGwId) {
        oldAlarmBussiness.getAlarmTimerList(mGwId, new Business.ResultListener<ArrayList<AlarmTimerBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AlarmTimerBean> bizResult, String apiName) {
                // MessageUtil builds the failure message under code 100 from the server response.
                Message msg = MessageUtil.getCallFailMessage(100, bizResponse);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AlarmTimerBean> bizResult, String apiName) {
                Message msg = new Message();
                msg.what = 99;
                Bundle bundle = new Bundle();
                // The list travels in the message bundle under "key_refresh_data", the same key
                // DpAlarmModel uses, so the reader must fetch it with that key.
                bundle.putParcelableArrayList("key_refresh_data", bizResult);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void deleteTimer(final AlarmTimerBean alarmTimerBean) {
        oldAlarmBussiness.removeAlarmTimer(alarmTimerBean.getId(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                Message msg = MessageUtil.getCallFailMessage(98, bizResponse);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                Message msg = new Message();
                msg.what = 97;
                // The removed bean rides along as obj, letting the receiver find which entry to
                // drop.
                msg.obj = alarmTimerBean;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void modifyTimer(final AlarmTimerBean alarmTimerBean, final int status) {
        oldAlarmBussiness.updateAlarmTimerStatus(alarmTimerBean.getId(), status, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // The bean passed here still holds its previous status, because setStatus runs
                // only in onSuccess.
                Message msg = MessageUtil.getCallFailMessage(96, bizResponse, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // The local status changes only when the server returns true; a false result still
                // posts 95, carrying the bean with its old status.
                if (bizResult)
                    alarmTimerBean.setStatus(status);
                Message msg = MessageUtil.getMessage(95, alarmTimerBean);
                mHandler.sendMessage(msg);
            }
        });
    }
}
