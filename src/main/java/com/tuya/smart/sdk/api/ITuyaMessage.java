/*
 * Every call except cancelAll answers through a callback. Messages are read whole or by page,
 * optionally within a time window, by message type or by source id. They are deleted by id or by
 * type with ids and source ids. Do-not-disturb has an on/off switch and timers that are created,
 * changed and removed.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.home.sdk.bean.MessageHasNew;
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;
import com.tuya.smart.sdk.bean.message.MessageType;
import com.tuya.smart.sdk.bean.message.NodisturbDevicesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The message center and the do-not-disturb settings.
 */
public interface ITuyaMessage {

    /**
     * Takes no paging arguments and gives a plain list rather than a MessageListBean.
     */
    void getMessageList(ITuyaDataCallback<List<MessageBean>> callback);

    void getMessageList(int pageIndex, int pageSize, ITuyaDataCallback<MessageListBean> callback);

    /**
     * Adds a startTime to endTime window to the paged query; the time unit is not fixed here.
     */
    void getMessageList(int pageIndex, int pageSize, long startTime, long endTime, ITuyaDataCallback<MessageListBean> callback);

    void getMessageListByMsgType(int pageIndex, int pageSize, MessageType messageType, ITuyaDataCallback<MessageListBean> callback);

    /**
     * Pages by pagingId and pageIndex within one message type and source id.
     */
    void getMessageListByMsgSrcId(int pagingId, int pageIndex, MessageType msgType, String msgSrcId, ITuyaDataCallback<MessageListBean> callback);

    /**
     * Adds isLoadCache to the same source-id query.
     */
    void getMessageListByMsgSrcId(int pagingId, int pageIndex, MessageType msgType, String msgSrcId, boolean isLoadCache, ITuyaDataCallback<MessageListBean> callback);

    void getMessageMaxTime(ITuyaDataCallback<Integer> callback);

    void cancelAll();

    /**
     * Deletes by id alone; deleteMessageWithType also narrows by int type and source ids.
     */
    void deleteMessages(List<String> ids, IBooleanCallback callback);

    void deleteMessageWithType(int type, List<String> msgIds, List<String> msgSrcIds, IBooleanCallback callback);

    void requestMessageNew(ITuyaDataCallback<MessageHasNew> callback);

    /**
     * Sets the do-not-disturb switch that getDeviceDNDSetting reads back as a Boolean.
     */
    void setDeviceDNDSetting(boolean open, ITuyaDataCallback<Boolean> callback);

    void getDeviceDNDSetting(ITuyaDataCallback<Boolean> callback);

    void getDNDList(ITuyaDataCallback<ArrayList<DeviceAlarmNotDisturbVO>> callback);

    void getDNDDeviceList(ITuyaDataCallback<ArrayList<NodisturbDevicesBean>> callback);

    /**
     * Start time, end time, loops and devIds are all strings; the new timer's id comes back as a
     * Long.
     */
    void addDNDWithStartTime(String startTime, String endTime, String loops, String devIds, ITuyaDataCallback<Long> callback);

    /**
     * Modify and remove both pick the timer by a long timerId.
     */
    void modifyDNDWithTimerId(long timerId, String startTime, String endTime, String loops, String devIds, ITuyaDataCallback<Boolean> callback);

    void removeDNDWithTimerId(long timerId, ITuyaDataCallback<Boolean> callback);
}
