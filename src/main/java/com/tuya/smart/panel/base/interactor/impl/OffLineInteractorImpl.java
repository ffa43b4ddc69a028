/*
 * Turns the repository's reactive offline-status calls into plain listener callbacks. Each public
 * method subscribes to one repository stream and keeps the subscription in its own Disposable
 * field. In the first onNext or onError it disposes and clears that field before calling the
 * listener, so only the first item of a stream is reported. Turning the status on is a two-step
 * chain: the warn text is fetched first, and only if that succeeds is the new status sent. Both
 * results are merged into one UpdateOffLineBean, which is delivered on the Android main thread.
 * Turning the status off sends the status alone.
 */
package com.tuya.smart.panel.base.interactor.impl;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.panel.base.data.bean.Response;
import com.tuya.smart.panel.base.interactor.OffLineInteractor;
import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean;
import com.tuya.smart.panel.base.interactor.repository.OfflineStatusRepository;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class OffLineInteractorImpl implements OffLineInteractor {

    /**
     * Log tag used for the error messages written through L.e below.
     */
    private final String TAG = OffLineInteractorImpl.class.getSimpleName();

    /**
     * Source of all offline-status streams; it is set once in the constructor and read by every
     * method.
     */
    private final OfflineStatusRepository mOfflineStatusRepository;
    /**
     * Subscription of the outer warn-text chain in the status-on branch of updateOfflineStatus; it
     * is null again once that chain has delivered its first item or error.
     */
    private Disposable mDisposable;
    /**
     * Subscription of the status-off request; it is set in onSubscribe and cleared on the first
     * result or error.
     */
    private Disposable mUpdateOffLineStatusDisposable;
    /**
     * Holds the inner setOfflineStatus subscription that the status-on chain starts after the warn
     * text arrives, not the warn-text request itself.
     */
    private Disposable mGetOffLineWarnDisposable;
    /**
     * Subscription of the getOffLineStatus request, cleared on its first result or error.
     */
    private Disposable mGetOffLineStatusDisposable;
    /**
     * Subscription of the getIsSupportOffLine request, cleared on its first result or error.
     */
    private Disposable mIsSupportOffLineDisposable;


    public OffLineInteractorImpl(OfflineStatusRepository offlineStatusRepository) {
        mOfflineStatusRepository = offlineStatusRepository;
    }

    /**
     * Sends a new offline status for hdId and reports the outcome through the listener. On failure
     * the listener gets the opposite of the requested status: asking for true and failing calls
     * onUpdateFailure(false). A null listener is allowed, and the request still runs.
     */
    @Override
    public void updateOfflineStatus(final String hdId, final boolean status, final UpdateOfflineStatusListener updateOffLineStatusListener) {

        // Turning the status off needs no warn text, so the status is sent directly. No schedulers
        // are applied here, so the listener runs on whatever thread the repository stream emits
        // on.
        if (!status) {
            mOfflineStatusRepository.setOfflineStatus(hdId, status)
                    .subscribe(new Observer<Response<UpdateOffLineBean>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            // Kept so that onNext or onError can cancel the request after its
                            // first result.
                            mUpdateOffLineStatusDisposable = d;
                        }

                        @Override
                        public void onNext(@NonNull Response<UpdateOffLineBean> updateOffLineBeanResponse) {
                            // Disposing here ends the subscription after the first response, so
                            // any later items or completion from the stream are ignored.
                            if (mUpdateOffLineStatusDisposable != null && !mUpdateOffLineStatusDisposable.isDisposed()) {
                                mUpdateOffLineStatusDisposable.dispose();
                                mUpdateOffLineStatusDisposable = null;
                            }
                            if (updateOffLineStatusListener != null) {
                                // A response that arrives but does not report success counts as a
                                // failure, just like a stream error.
                                if (updateOffLineBeanResponse.isSuccess()) {
                                    updateOffLineStatusListener.onUpdateSuccess(updateOffLineBeanResponse.getData());
                                } else {
                                    updateOffLineStatusListener.onUpdateFailure(!status);
                                }
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (mUpdateOffLineStatusDisposable != null && !mUpdateOffLineStatusDisposable.isDisposed()) {
                                mUpdateOffLineStatusDisposable.dispose();
                                mUpdateOffLineStatusDisposable = null;
                            }
                            if (updateOffLineStatusListener != null) {
                                // The throwable is not passed on; the listener only learns that
                                // the update failed.
                                updateOffLineStatusListener.onUpdateFailure(!status);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Turning the status on first fetches the warn text. flatMap turns each warn-text
            // response into a Single that performs the status update, so the update never starts
            // unless the warn text was fetched successfully.
            mOfflineStatusRepository.getOffLineWarnText()
                    .flatMap(new Function<Response<String>, ObservableSource<Response<UpdateOffLineBean>>>() {
                        @Override
                        public ObservableSource<Response<UpdateOffLineBean>> apply(@NonNull final Response<String> getWarnTextResponse) throws Exception {
                            // Single.create bridges the callback-style inner subscription into a
                            // source that flatMap can merge; the body emits a success or an error
                            // from the inner observer, or an error directly when the warn text
                            // failed.
                            return Single.create(new SingleOnSubscribe<Response<UpdateOffLineBean>>() {
                                @Override
                                public void subscribe(final SingleEmitter<Response<UpdateOffLineBean>> emitter) throws Exception {
                                    // The bean gets the requested status before the update runs;
                                    // the warn text is added only once the update succeeds.
                                    final Response<UpdateOffLineBean> updateStatusResponse = new Response<>();
                                    final UpdateOffLineBean updateOffLineBean = new UpdateOffLineBean();
                                    updateOffLineBean.setStatus(status);
                                    if (getWarnTextResponse.isSuccess()) {
                                        // This subscription is made inside the Single's body,
                                        // which runs on the io scheduler because of the
                                        // subscribeOn applied to the Single below.
                                        mOfflineStatusRepository.setOfflineStatus(hdId, status)
                                                .subscribe(new Observer<Response<UpdateOffLineBean>>() {
                                                    @Override
                                                    public void onSubscribe(@NonNull Disposable d) {
                                                        mGetOffLineWarnDisposable = d;
                                                    }

                                                    @Override
                                                    public void onNext(@NonNull Response<UpdateOffLineBean> updateOffLineBeanResponse) {
                                                        if (mGetOffLineWarnDisposable != null && !mGetOffLineWarnDisposable.isDisposed()) {
                                                            mGetOffLineWarnDisposable.dispose();
                                                            mGetOffLineWarnDisposable = null;
                                                        }
                                                        // Only a successful update emits a value. The
                                                        // success flag is set to true, and the bean carries
                                                        // both the requested status and the text from the
                                                        // earlier warn-text response, for example status
                                                        // true together with the fetched text.
                                                        if (updateOffLineBeanResponse.isSuccess()) {
                                                            updateStatusResponse.setSuccess(true);
                                                            String warnText = getWarnTextResponse.getData();
                                                            updateOffLineBean.setWarnText(warnText);
                                                            updateStatusResponse.setData(updateOffLineBean);
                                                            emitter.onSuccess(updateStatusResponse);
                                                        } else {
                                                            updateStatusResponse.setSuccess(false);
                                                            // An unsuccessful update is turned into an error, so
                                                            // the outer observer reports it through
                                                            // onUpdateFailure rather than through onNext.
                                                            emitter.onError(new Throwable());
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(@NonNull Throwable e) {
                                                        // An inner error disposes the subscription and passes
                                                        // the error to the emitter, so the outer observer
                                                        // reports the failure to the listener.
                                                        if (mGetOffLineWarnDisposable != null && !mGetOffLineWarnDisposable.isDisposed()) {
                                                            mGetOffLineWarnDisposable.dispose();
                                                            mGetOffLineWarnDisposable = null;
                                                        }
                                                        emitter.onError(e);
                                                    }

                                                    @Override
                                                    public void onComplete() {

                                                    }
                                                });

                                    } else {
                                        // A failed warn-text fetch skips the status update
                                        // entirely and fails the chain in the same way.
                                        L.e(TAG, "Get warn text failure!");
                                        updateStatusResponse.setSuccess(false);
                                        emitter.onError(new Throwable());
                                    }
                                }
                            }).toObservable()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread());
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<UpdateOffLineBean>>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            mDisposable = d;
                        }

                        // Runs on the main thread because of observeOn; on success the data is the
                        // bean with both status and warnText set.
                        @Override
                        public void onNext(@NonNull Response<UpdateOffLineBean> updateOffLineBeanResponse) {
                            if (mDisposable != null && !mDisposable.isDisposed()) {
                                mDisposable.dispose();
                                mDisposable = null;
                            }
                            if (updateOffLineStatusListener != null) {
                                if (updateOffLineBeanResponse.isSuccess()) {
                                    updateOffLineStatusListener.onUpdateSuccess(updateOffLineBeanResponse.getData());
                                } else {
                                    updateOffLineStatusListener.onUpdateFailure(!status);
                                }
                            }
                        }

                        // Receives the warn-text failure, the unsuccessful-update error and any
                        // stream error alike; all of them become onUpdateFailure(!status).
                        @Override
                        public void onError(@NonNull Throwable e) {
                            if (mDisposable != null && !mDisposable.isDisposed()) {
                                mDisposable.dispose();
                                mDisposable = null;
                            }
                            if (updateOffLineStatusListener != null) {
                                updateOffLineStatusListener.onUpdateFailure(!status);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        }
    }

    /**
     * Reads the stored offline status for hdId. The callback fires only for a successful response.
     * An unsuccessful response or a stream error never reaches it, and an error is only logged, so
     * callers get no signal on failure.
     */
    @Override
    public void getOffLineStatus(String hdId, final OffLineStatusCallback offLineStatusCallback) {
        mOfflineStatusRepository.getOfflineStatus(hdId)
                .subscribe(new Observer<Response<Boolean>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        mGetOffLineStatusDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Response<Boolean> booleanResponse) {
                        if (mGetOffLineStatusDisposable != null && !mGetOffLineStatusDisposable.isDisposed()) {
                            mGetOffLineStatusDisposable.dispose();
                            mGetOffLineStatusDisposable = null;
                        }
                        if (offLineStatusCallback != null && booleanResponse.isSuccess()) {
                            offLineStatusCallback.offLineStatus(booleanResponse.getData());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (mGetOffLineStatusDisposable != null && !mGetOffLineStatusDisposable.isDisposed()) {
                            mGetOffLineStatusDisposable.dispose();
                            mGetOffLineStatusDisposable = null;
                        }
                        // This log line is the only trace of a failed status read.
                        L.e(TAG, "GetOffLineStatus from cloud error!");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Asks whether deviceId supports offline mode. As with getOffLineStatus, the callback fires
     * only on a successful response, and errors are dropped without being logged.
     */
    @Override
    public void getIsSupportOffLine(String deviceId, final IsSupportOffLineCallback isSupportOffLineCallback) {
        mOfflineStatusRepository.getIsSupportOffLine(deviceId)
                .subscribe(new Observer<Response<Boolean>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        mIsSupportOffLineDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull Response<Boolean> booleanResponse) {
                        if (mIsSupportOffLineDisposable != null && !mIsSupportOffLineDisposable.isDisposed()) {
                            mIsSupportOffLineDisposable.dispose();
                            mIsSupportOffLineDisposable = null;
                        }
                        // Unlike getOffLineStatus, this checks for a null response before
                        // isSuccess is read.
                        if (isSupportOffLineCallback != null && booleanResponse != null && booleanResponse.isSuccess()) {
                            isSupportOffLineCallback.isSupportOffLine(booleanResponse.getData());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (mIsSupportOffLineDisposable != null && !mIsSupportOffLineDisposable.isDisposed()) {
                            mIsSupportOffLineDisposable.dispose();
                            mIsSupportOffLineDisposable = null;
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
