/*
 * Relays message-center and do-not-disturb calls from the ITuyaMessage interface to two business
 * objects: messageBusiness for messages, and dndBusiness for the switch, schedules and devices.
 * Each public method wraps the caller's callback in an anonymous Business.ResultListener. That
 * listener passes a failure on as the response's error code and message, and a success as the
 * parsed result t. getInstance hands out one shared instance whose two business objects are
 * created with it, and cancelAll calls cancelAll on both. The delete methods first join id lists
 * into comma-separated strings, and the shorter overloads delegate to fuller ones with fixed extra
 * arguments.
 */
package com.tuya.sdk.personallib;

import android.annotation.SuppressLint;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.home.sdk.bean.MessageHasNew;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaMessage;
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO;
import com.tuya.smart.sdk.bean.message.MessageAttach;
import com.tuya.smart.sdk.bean.message.MessageBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;
import com.tuya.smart.sdk.bean.message.MessageType;
import com.tuya.smart.sdk.bean.message.NodisturbDevicesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Single process-wide facade for the message and do-not-disturb endpoints. Each public method
 * forwards to one of the two business objects and relays the result to the caller's callback. Most
 * callbacks may be null, in which case the result is dropped.
 */
public class MessageManager implements ITuyaMessage {
    /**
     * Volatile so that a thread reading the field after creation sees a fully constructed instance
     * rather than a partially published one.
     */
    public static volatile MessageManager instance;

    /**
     * Handles every message request in this class: unpaged and paged lists, lists by type or
     * source, the max time, deletion and the new-message check. Apart from those requests,
     * cancelAll is the only place here that touches it.
     */
    @SuppressLint({"TuyaBusinessDestroy"})
    public FeedbackBusiness messageBusiness = new FeedbackBusiness();
    /**
     * Handles every do-not-disturb request: the global switch, schedules and the device list.
     */
    public AlarmNoDisturbBusiness dndBusiness = new AlarmNoDisturbBusiness();

    /**
     * Builds an attachment from a URL. The URL must not be null, because endsWith is called on it
     * directly.
     */
    private MessageAttach buildAttach(String url) {
        // A fresh attachment is built on each call, so the returned object is never shared between
        // callers.
        MessageAttach messageAttach = new MessageAttach();
        messageAttach.setUrl(url);
        // Only a URL ending in ".mp4" is treated as video. Any other URL keeps the video flag and
        // thumbnail at their defaults.
        if (url.endsWith(".mp4")) {
            // String.endsWith is case-sensitive, so a URL such as "clip.MP4" is not flagged as
            // video and gets no thumbnail.
            messageAttach.setVideo(true);
            // The thumbnail is derived by swapping the extension, for example "a/clip.mp4" becomes
            // "a/clip.jpg". String.replace changes every ".mp4" in the string, not just the
            // suffix.
            messageAttach.setThumbUrl(url.replace(".mp4", ".jpg"));
        }
        return messageAttach;
    }

    /**
     * Creates the instance at most once. Every path that reads or assigns instance holds the class
     * lock, so concurrent first calls still produce a single object.
     */
    public static synchronized MessageManager getInstance() {
        // The result is held in a local so the value returned is the one read while the lock was
        // held.
        MessageManager messageManager;
        // The static synchronized modifier already holds the MessageManager.class monitor, so
        // these blocks take the same lock again; Java monitors are reentrant, so the thread does
        // not block on itself.
        synchronized (MessageManager.class) {
            if (instance == null) {
                synchronized (MessageManager.class) {
                    if (instance == null) {
                        // Construction runs the field initializers, so both business objects are
                        // created together with the instance.
                        instance = new MessageManager();
                    }
                }
            }
            // instance is read after any assignment above, so the caller gets the object created
            // by this call or an earlier one.
            messageManager = instance;
        }
        return messageManager;
    }

    /**
     * Unpaged variant: the business layer delivers an ArrayList, which is handed to the callback
     * as a List without being copied.
     */
    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageList(final ITuyaDataCallback<List<MessageBean>> dataCallback) {
        this.messageBusiness.getMessageList(new Business.ResultListener<ArrayList<MessageBean>>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, ArrayList<MessageBean> t, String businessErrorMessage) {
                // Only the response's error code and message are forwarded; the partial result t
                // and businessErrorMessage are not passed to the caller.
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, ArrayList<MessageBean> t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                // On success only t reaches the caller; the response object and
                // businessErrorMessage are dropped.
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    /**
     * Passes 0L for both startTime and endTime to the five-argument overload, so both overloads
     * share one business call and one listener. What a zero bound means is up to the business
     * layer.
     */
    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageList(int pageIndex, int pageSize, ITuyaDataCallback<MessageListBean> dataCallback) {
        getMessageList(pageIndex, pageSize, 0L, 0L, dataCallback);
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageList(int pageIndex, int pageSize, long startTime, long endTime, final ITuyaDataCallback<MessageListBean> dataCallback) {
        // Paging values and time bounds go to the business layer unchanged, with no range check on
        // pageIndex, pageSize or the times here.
        this.messageBusiness.getMessageList(pageIndex, pageSize, startTime, endTime, new Business.ResultListener<MessageListBean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageListByMsgType(int pageIndex, int pageSize, MessageType messageType, final ITuyaDataCallback<MessageListBean> dataCallback) {
        // messageType.getValue() is evaluated before the request is made, so a null messageType
        // throws a NullPointerException on the calling thread and no callback fires.
        this.messageBusiness.getMessageListByMsgType(pageIndex, pageSize, messageType.getValue(), new Business.ResultListener<MessageListBean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageListByMsgSrcId(int pagingId, int pageIndex, MessageType msgType, String msgSrcId, final ITuyaDataCallback<MessageListBean> ipcDataCallback) {
        // msgType is dereferenced the same way before the call; pagingId and pageIndex are passed
        // positionally in that order, and msgSrcId is passed as given.
        this.messageBusiness.getMessageListByMsgSrcId(pagingId, pageIndex, msgType.getValue(), msgSrcId, new Business.ResultListener<MessageListBean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = ipcDataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = ipcDataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageListByMsgSrcId(int pagingId, int pageIndex, MessageType msgType, String msgSrcId, boolean isLoadCache, final ITuyaDataCallback<MessageListBean> ipcDataCallback) {
        // With isLoadCache true, the request goes to the cached business call with its own
        // listener. With false, it falls through to the five-argument overload below.
        if (isLoadCache) {
            this.messageBusiness.getMessageListByMsgSrcIdCached(pagingId, pageIndex, msgType.getValue(), msgSrcId, new Business.ResultListener<MessageListBean>() {
                @Override // com.tuya.smart.android.network.Business.ResultListener
                public void onFailure(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                    ITuyaDataCallback iTuyaDataCallback = ipcDataCallback;
                    // A failure of the cached call reaches the caller through the same onError
                    // contract as the uncached path, so callers cannot tell the two sources apart
                    // from the callback.
                    if (iTuyaDataCallback != null) {
                        iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                    }
                }

                @Override // com.tuya.smart.android.network.Business.ResultListener
                public void onSuccess(BusinessResponse response, MessageListBean t, String businessErrorMessage) {
                    ITuyaDataCallback iTuyaDataCallback = ipcDataCallback;
                    if (iTuyaDataCallback != null) {
                        iTuyaDataCallback.onSuccess(t);
                    }
                }
            });
        } else {
            // Delegating reuses the uncached overload's listener, so the non-cached branch behaves
            // exactly like calling that overload directly.
            getMessageListByMsgSrcId(pagingId, pageIndex, msgType, msgSrcId, ipcDataCallback);
        }
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getMessageMaxTime(final ITuyaDataCallback<Integer> dataCallback) {
        // The maximum message time arrives as a boxed Integer and is passed on as that object,
        // without unboxing.
        this.messageBusiness.getMessageMaxTime(new Business.ResultListener<Integer>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Integer t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Integer t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void cancelAll() {
        // The business objects are cancelled in order, messages first and then do-not-disturb. The
        // fields are left in place, so later calls on this instance reuse the same business
        // objects.
        FeedbackBusiness feedbackBusiness = this.messageBusiness;
        // The null checks guard against fields reassigned to null, since both fields are public
        // and mutable.
        if (feedbackBusiness != null) {
            feedbackBusiness.cancelAll();
        }
        AlarmNoDisturbBusiness alarmNoDisturbBusiness = this.dndBusiness;
        if (alarmNoDisturbBusiness != null) {
            alarmNoDisturbBusiness.cancelAll();
        }
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void deleteMessages(List<String> ids, final IBooleanCallback booleanCallback) {
        // ids must not be null, because size() is called on it before anything else; a null list
        // throws before any request is made.
        StringBuilder sb = new StringBuilder();
        int idSize = ids.size();
        // A separator goes after every element except the last, so ["a","b","c"] becomes "a,b,c"
        // and an empty list becomes "".
        for (int i = 0; i < idSize; i++) {
            sb.append(ids.get(i));
            // With a single element, i is 0 and idSize - 1 is 0, so no comma is added and ["a"]
            // becomes "a".
            if (i != idSize - 1) {
                sb.append(",");
            }
        }
        String toMsgIdArr = sb.toString();
        // The joined string is sent as one request. Duplicate ids are not removed, so ["a","a"] is
        // sent as "a,a".
        this.messageBusiness.deleteMessages(toMsgIdArr, new Business.ResultListener<Boolean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Boolean t, String businessErrorMessage) {
                // Unlike the other listeners here, this one calls the callback without a null
                // check, so deleteMessages needs a non-null booleanCallback or the result handler
                // throws.
                booleanCallback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Boolean t, String businessErrorMessage) {
                // The Boolean result t is discarded; success is signalled only by the no-argument
                // onSuccess().
                booleanCallback.onSuccess();
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void deleteMessageWithType(int type, List<String> msgIds, List<String> msgSrcIds, final IBooleanCallback booleanCallback) {
        // Both builders start empty, so a null or empty list is sent as "" rather than being left
        // out of the call.
        StringBuilder idSb = new StringBuilder();
        StringBuilder srcIdSb = new StringBuilder();
        if (msgIds != null) {
            int size = msgIds.size();
            // Produces the same join format as deleteMessages. For example, ["7","9"] becomes
            // "7,9".
            for (int i = 0; i < size; i++) {
                idSb.append(msgIds.get(i));
                if (i != size - 1) {
                    idSb.append(",");
                }
            }
        }
        // Example: msgIds null and msgSrcIds ["s1","s2"] produce toMsgIdArr "" and toMsgSrcIdArr
        // "s1,s2".
        if (msgSrcIds != null) {
            int count = msgSrcIds.size();
            // Source ids are joined in the same way, so the two strings line up with the server's
            // comma-separated form.
            for (int i = 0; i < count; i++) {
                srcIdSb.append(msgSrcIds.get(i));
                if (i != count - 1) {
                    srcIdSb.append(",");
                }
            }
        }
        String toMsgIdArr = idSb.toString();
        String toMsgSrcIdArr = srcIdSb.toString();
        // type is passed on unchanged. The two strings are built independently, so their element
        // counts need not match.
        this.messageBusiness.removeMessages(type, toMsgIdArr, toMsgSrcIdArr, new Business.ResultListener<Boolean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Boolean t, String businessErrorMessage) {
                IBooleanCallback iBooleanCallback = booleanCallback;
                if (iBooleanCallback != null) {
                    iBooleanCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Boolean t, String businessErrorMessage) {
                IBooleanCallback iBooleanCallback = booleanCallback;
                if (iBooleanCallback != null) {
                    // As in deleteMessages, the Boolean result is dropped and only the no-argument
                    // onSuccess() is called.
                    iBooleanCallback.onSuccess();
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void requestMessageNew(final ITuyaDataCallback<MessageHasNew> dataCallback) {
        // Backed by hasNewMessage; the MessageHasNew result is relayed as is.
        this.messageBusiness.hasNewMessage(new Business.ResultListener<MessageHasNew>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, MessageHasNew t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, MessageHasNew t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void setDeviceDNDSetting(boolean open, final ITuyaDataCallback<Boolean> dataCallback) {
        // open is forwarded unchanged to setNoDisturbEnabled. The caller receives the Boolean the
        // business layer returns, not the value it sent.
        this.dndBusiness.setNoDisturbEnabled(open, new Business.ResultListener<Boolean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getDeviceDNDSetting(final ITuyaDataCallback<Boolean> dataCallback) {
        // Nothing is cached here, so each call to read the switch goes through the business layer
        // again.
        this.dndBusiness.getNoDisturbStatus(new Business.ResultListener<Boolean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getDNDList(final ITuyaDataCallback<ArrayList<DeviceAlarmNotDisturbVO>> dataCallback) {
        // Backed by getNoDisturbSchedules, so this list holds schedule entries; the device list
        // comes from getDNDDeviceList below.
        this.dndBusiness.getNoDisturbSchedules(new Business.ResultListener<ArrayList<DeviceAlarmNotDisturbVO>>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, ArrayList<DeviceAlarmNotDisturbVO> t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, ArrayList<DeviceAlarmNotDisturbVO> t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void getDNDDeviceList(final ITuyaDataCallback<ArrayList<NodisturbDevicesBean>> dataCallback) {
        // Backed by getNoDisturbDevices; the resulting device list is relayed without filtering or
        // copying.
        this.dndBusiness.getNoDisturbDevices(new Business.ResultListener<ArrayList<NodisturbDevicesBean>>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, ArrayList<NodisturbDevicesBean> t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, ArrayList<NodisturbDevicesBean> t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void addDNDWithStartTime(String startTime, String endTime, String timesArr, String devIdArr, final ITuyaDataCallback<Long> dataCallback) {
        // devIdArr is passed before timesArr, the reverse of this method's parameter order, so
        // keep this argument order when changing the call. startTime and endTime go through as
        // strings with no parsing, and success yields the Long from the business layer.
        this.dndBusiness.addNoDisturbSchedule(startTime, endTime, devIdArr, timesArr, new Business.ResultListener<Long>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Long t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Long t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void modifyDNDWithTimerId(long timerId, String startTime, String endTime, String timesArr, String devIdArr, final ITuyaDataCallback<Boolean> dataCallback) {
        // timerId comes first, then startTime and endTime, and again devIdArr is passed before
        // timesArr, the reverse of this method's parameter order.
        this.dndBusiness.updateNoDisturbSchedule(timerId, startTime, endTime, devIdArr, timesArr, new Business.ResultListener<Boolean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }

    @Override // com.tuya.smart.sdk.api.ITuyaMessage
    public void removeDNDWithTimerId(long timerId, final ITuyaDataCallback<Boolean> dataCallback) {
        // The schedule to remove is identified only by timerId, and the business layer's Boolean
        // result goes to onSuccess.
        this.dndBusiness.removeNoDisturbSchedule(timerId, new Business.ResultListener<Boolean>() {
            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onFailure(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override // com.tuya.smart.android.network.Business.ResultListener
            public void onSuccess(BusinessResponse response, Boolean t, String businessErrorMessage) {
                ITuyaDataCallback iTuyaDataCallback = dataCallback;
                if (iTuyaDataCallback != null) {
                    iTuyaDataCallback.onSuccess(t);
                }
            }
        });
    }
}
