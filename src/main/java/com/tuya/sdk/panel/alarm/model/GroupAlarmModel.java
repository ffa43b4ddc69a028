/*
 * Wraps a GroupAlarmBusiness in callback-style methods that list, create and update a group's
 * alarm timers. Each method passes a Business.ResultListener to the business object. When the
 * reply arrives, it forwards either the error code and message or the result to the caller's
 * callback, and skips the callback if it is null. Add and update set the bean's status to 1 before
 * sending it. Add also writes the returned id back into the same bean. Call destory when finished
 * to release the business object.
 */
package com.tuya.sdk.panel.alarm.model;

import com.tuya.sdk.panel.alarm.business.GroupAlarmBusiness;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ICreateGroupAlarmCallback;
import com.tuya.smart.sdk.api.IGetGroupAlarmCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;

import java.util.ArrayList;

public class GroupAlarmModel {

    /**
     * One business instance serves every request from this model; it is released only through
     * destory.
     */
    private GroupAlarmBusiness mGroupBusiness = new GroupAlarmBusiness();

    public void getGroupAlarmList(long groupId, final IGetGroupAlarmCallback callback) {
        mGroupBusiness.getGroupAlarmTimerList(groupId, new Business.ResultListener<ArrayList<AlarmTimerBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AlarmTimerBean> bizResult, String apiName) {
                if (callback != null) callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AlarmTimerBean> bizResult, String apiName) {
                if (callback != null) callback.onSuccess(bizResult);
            }
        });
    }

    public void addGroupAlarm(long groupId, final AlarmTimerBean bean, final ICreateGroupAlarmCallback callback) {
        // The bean must not be null, because setStatus is called on it before any request is made,
        // so a new timer is always sent with status 1.
        bean.setStatus(1);
        mGroupBusiness.addAlarmTimer(groupId, bean, new Business.ResultListener<Integer>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Integer bizResult, String apiName) {
                if (callback != null)
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Integer bizResult, String apiName) {
                // The server-assigned id is stored in the caller's bean before the callback runs,
                // so the caller can read it from the bean or from the callback argument.
                bean.setId(bizResult);
                if (callback != null) callback.onSuccess(bizResult);
            }
        });
    }

    public void updateGroupAlarm(long groupId, final AlarmTimerBean bean, final IResultStatusCallback callback) {
        if (bean != null) bean.setStatus(1);
        mGroupBusiness.updateAlarmTimer(groupId, bean, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null)
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    // A reply that arrives as success but carries a false result is still reported
                    // through onError, using the response's error code and message.
                    if (bizResult) callback.onSuccess();
                    else callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });
    }

    public void destory() {
        if (mGroupBusiness != null) mGroupBusiness.onDestroy();
    }
}
