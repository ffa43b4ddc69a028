/*
 * Wraps the offline-warning requests of PanelMoreBusiness in RxJava Observables and wraps each
 * outcome in a Response. Each Observable sends one request when subscribed and emits at most one
 * value without completing, so the subscriber must dispose it to end the stream. Failures are
 * signalled in two ways. getIsSupportOffLine, getOffLineWarnText and getOfflineStatus call onError
 * when the request fails. setOfflineStatus emits a Response with success false instead, and
 * getOfflineStatus does the same for an empty list. One PanelMoreBusiness instance is shared by
 * all methods and is cancelled and destroyed in onDestory.
 */
package com.tuya.smart.panel.base.data;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.panel.base.bean.IsSupportOffLineBean;
import com.tuya.smart.panel.base.bean.OffLineStatusBean;
import com.tuya.smart.panel.base.bean.OffLineWarnText;
import com.tuya.smart.panel.base.business.PanelMoreBusiness;
import com.tuya.smart.panel.base.data.bean.Response;
import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean;
import com.tuya.smart.panel.base.interactor.repository.OfflineStatusRepository;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class OfflineStatusRepositoryImpl implements OfflineStatusRepository {
    private static final String TAG = OfflineStatusRepositoryImpl.class.getSimpleName();
    /**
     * Shared by every Observable this class returns, so onDestory cancels requests made by any of
     * them.
     */
    private final PanelMoreBusiness mPanelMoreBusiness = new PanelMoreBusiness();


    @Override
    public Observable<Response<Boolean>> getIsSupportOffLine(final String hdId) {

        // The request is subscribed on io and its value is delivered on the main thread; the order
        // of observeOn and subscribeOn here gives the same threading as setOfflineStatus.
        return Observable.create(new ObservableOnSubscribe<Response<Boolean>>() {
            @Override
            public void subscribe(final ObservableEmitter<Response<Boolean>> e) throws Exception {
                mPanelMoreBusiness.getIsSupportOffLine(hdId, new Business.ResultListener<IsSupportOffLineBean>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, IsSupportOffLineBean isSupportOffLineBean, String s) {
                        // A network or server failure reaches the subscriber as onError with a
                        // bare Throwable, with no code or message.
                        e.onError(new Throwable());
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, IsSupportOffLineBean isSupportOffLineBean, String s) {
                        // Both the response success flag and a non-null bean are required;
                        // otherwise the subscriber gets onError even though the request returned.
                        // On success the data is the bean's isOfflineReminder flag.
                        if (businessResponse.getSuccess() && isSupportOffLineBean != null) {
                            Response<Boolean> offlineWarnResponse = new Response<>();
                            offlineWarnResponse.setSuccess(true);
                            offlineWarnResponse.setData(isSupportOffLineBean.isOfflineReminder());
                            e.onNext(offlineWarnResponse);
                        } else {
                            e.onError(new Throwable());
                        }
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Response<String>> getOffLineWarnText() {

        return Observable.create(new ObservableOnSubscribe<Response<String>>() {
            @Override
            public void subscribe(final ObservableEmitter<Response<String>> emmiter) throws Exception {
                mPanelMoreBusiness.getOffLineWarnText(new Business.ResultListener<OffLineWarnText>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, OffLineWarnText offLineWarnText, String s) {
                        emmiter.onError(new Throwable());
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, OffLineWarnText offLineWarnText, String s) {
                        // Applies the same check as getIsSupportOffLine: a false success flag or a
                        // null config becomes onError.
                        if (businessResponse.getSuccess() && offLineWarnText != null) {
                            Response<String> offlineWarnResponse = new Response<>();
                            offlineWarnResponse.setSuccess(true);
                            // Only the offlineSwitchRemind text is passed on; the rest of the
                            // config object is dropped.
                            offlineWarnResponse.setData(offLineWarnText.getOfflineSwitchRemind());
                            emmiter.onNext(offlineWarnResponse);
                        } else {
                            emmiter.onError(new Throwable());
                        }
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Response<UpdateOffLineBean>> setOfflineStatus(final String hdId, final boolean enable) {

        return Observable.create(new ObservableOnSubscribe<Response<UpdateOffLineBean>>() {
            @Override
            public void subscribe(final ObservableEmitter<Response<UpdateOffLineBean>> emmitter) throws Exception {
                mPanelMoreBusiness.uploadOffLineWarnStatus(hdId, enable, new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                        // The error code and message are logged here but not passed on. The
                        // subscriber gets a Response with success false through onNext, not
                        // onError, so it must check the flag.
                        L.e(TAG, "Request error" + "   " + businessResponse.getErrorCode() + ":" + businessResponse.getErrorMsg());
                        Response<UpdateOffLineBean> updateStatusResponse = new Response<>();
                        updateStatusResponse.setSuccess(false);
                        emmitter.onNext(updateStatusResponse);
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                        Response<UpdateOffLineBean> updateStatusResponse = new Response<>();
                        // A true result means the server accepted the change; false is reported
                        // the same way as a request failure.
                        if (aBoolean) {
                            updateStatusResponse.setSuccess(true);
                            UpdateOffLineBean updateOffLineBean = new UpdateOffLineBean();
                            // The status echoes the requested value rather than reading it back.
                            // For example, setOfflineStatus("d1", true) with a true result gives
                            // success true and status true.
                            updateOffLineBean.setStatus(enable);
                            updateStatusResponse.setData(updateOffLineBean);
                        } else {
                            updateStatusResponse.setSuccess(false);
                        }
                        emmitter.onNext(updateStatusResponse);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onDestory() {
        if (mPanelMoreBusiness != null) {
            // Requests are cancelled before the business object is destroyed. Because the instance
            // is shared, this affects every Observable that is still pending.
            mPanelMoreBusiness.cancelAll();
            mPanelMoreBusiness.onDestroy();
        }
    }

    @Override
    public Observable<Response<Boolean>> getOfflineStatus(final String hdId) {
        return Observable.create(new ObservableOnSubscribe<Response<Boolean>>() {
            @Override
            public void subscribe(final ObservableEmitter<Response<Boolean>> emmier) throws Exception {
                // Success starts as true and becomes false only when the list comes back null or
                // empty; request failures use onError instead.
                final Response<Boolean> offlineStatusResponse = new Response<>();
                offlineStatusResponse.setSuccess(true);
                mPanelMoreBusiness.getOffLineWarnStatus(hdId, new Business.ResultListener<ArrayList<OffLineStatusBean>>() {
                    @Override
                    public void onFailure(BusinessResponse businessResponse, ArrayList<OffLineStatusBean> offLineStatusBeans, String s) {
                        emmier.onError(new Throwable());
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, ArrayList<OffLineStatusBean> offLineStatusBeans, String s) {
                        // Only the first entry is read. A list of [enabled=true, enabled=false]
                        // gives data true, and an empty list emits success false with no data.
                        if (offLineStatusBeans != null && offLineStatusBeans.size() > 0) {
                            OffLineStatusBean offLineStatusBean = offLineStatusBeans.get(0);
                            boolean isEnable = offLineStatusBean.isEnabled();
                            offlineStatusResponse.setData(isEnable);
                        } else {
                            offlineStatusResponse.setSuccess(false);
                        }
                        emmier.onNext(offlineStatusResponse);
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }
}
