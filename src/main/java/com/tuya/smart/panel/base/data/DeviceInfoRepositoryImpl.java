/*
 * Uploads a new image file and then sets it as the device's icon, reporting the result to a
 * callback on the main thread. An RxJava chain first sends the file through UploadFileModel under
 * a generated name, then uses flatMap to call PanelMoreBusiness.uploadDevice with that same name
 * and the optional new device name. The mDisposable field holds the subscription of the most
 * recent call and is disposed once that call gets a value or an error; a second call made before
 * the first finishes overwrites it.
 */
package com.tuya.smart.panel.base.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.panel.base.business.PanelMoreBusiness;
import com.tuya.smart.panel.base.interactor.repository.DeviceInfoRepository;
import com.tuya.smart.rpc.model.UploadFileModel;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Random;

public class DeviceInfoRepositoryImpl implements DeviceInfoRepository {
    /**
     * The type and business tags that UploadFileModel.upload receives with every file.
     */
    private static final String UPLOAD_DEV_IMG_TYPE = "image";
    private static final String UPLOAD_DEV_IMG_BIZ = "DEVICE_ICON";
    private final Context mContext;
    /**
     * Set in onSubscribe and cleared after the first value or error, so it only covers the call in
     * progress.
     */
    private Disposable mDisposable;

    public DeviceInfoRepositoryImpl(Context context) {
        mContext = context;
    }

    /**
     * The Disposable returned by subscribe is discarded because the observer keeps its own copy
     * from onSubscribe.
     */
    @SuppressLint("CheckResult")
    @Override
    public void uploadDeviceImg(String devId, String devName, File file, UploadDeviceImgCallback uploadDeviceImgCallback) {
        UploadFileModel uploadFileModel = new UploadFileModel(mContext);
        Random random = new Random();
        // The name is devId, then the current time in milliseconds, then a random number from 0 to
        // 99, then ".png". For example, devId "d1", time 1234 and a draw of 7 give "d112347.png".
        // The same string is used for the upload and for the icon field, so the two steps refer to
        // the same file.
        final String filename = devId + System.currentTimeMillis() + random.nextInt(100) + ".png";

        //第一步,上传图片
        Observable.create(new ObservableOnSubscribe<UploadFileModel.FileUploadData>() {
            @Override
            public void subscribe(final ObservableEmitter<UploadFileModel.FileUploadData> emmiter) throws Exception {
                // The outer Observable has no subscribeOn, so the upload starts on whichever
                // thread calls uploadDeviceImg. A failure becomes a bare Throwable, so the
                // callback only learns that the upload failed, not why.
                uploadFileModel.upload(filename, file, UPLOAD_DEV_IMG_TYPE, UPLOAD_DEV_IMG_BIZ, new Business.ResultListener<UploadFileModel.FileUploadData>() {

                    @Override
                    public void onFailure(BusinessResponse businessResponse, UploadFileModel.FileUploadData fileUploadData, String s) {
                        emmiter.onError(new Throwable());
                    }

                    @Override
                    public void onSuccess(BusinessResponse businessResponse, UploadFileModel.FileUploadData fileUploadData, String s) {
                        // Only onNext is emitted and never onComplete, so the chain ends when the
                        // observer disposes after the first value.
                        emmiter.onNext(fileUploadData);
                    }
                });
            }
        })
                //第二步,更改设备图标
                .flatMap(new Function<UploadFileModel.FileUploadData, Observable<String>>() {
                    @Override
                    public Observable<String> apply(UploadFileModel.FileUploadData fileUploadData) throws Exception {
                        return Single.create(new SingleOnSubscribe<String>() {
                            @Override
                            public void subscribe(final SingleEmitter<String> emmiter) throws Exception {
                                PanelMoreBusiness panelMoreBusiness = new PanelMoreBusiness();
                                // devName may be empty; uploadDevice then posts only devId and
                                // icon.
                                panelMoreBusiness.uploadDevice(devId, devName, filename, new Business.ResultListener<String>() {
                                    @Override
                                    public void onFailure(BusinessResponse businessResponse, String s, String s1) {
                                        emmiter.onError(new Throwable());
                                    }

                                    @Override
                                    public void onSuccess(BusinessResponse businessResponse, String s, String s1) {
                                        emmiter.onSuccess(s);
                                    }
                                });
                            }
                        }).toObservable().subscribeOn(Schedulers.io());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())//主线程观察到结果
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Disposing before calling the callback stops the chain and drops the
                        // reference, so later events from the upload listener are ignored.
                        if (mDisposable != null && !mDisposable.isDisposed()) {
                            mDisposable.dispose();
                            mDisposable = null;
                        }

                        // A null callback is allowed; the upload still runs and its result is
                        // discarded.
                        if (uploadDeviceImgCallback != null) {
                            uploadDeviceImgCallback.onUploadFailure();
                        }
                    }

                    @Override
                    public void onNext(String url) {
                        if (mDisposable != null && !mDisposable.isDisposed()) {
                            mDisposable.dispose();
                            mDisposable = null;
                        }

                        if (uploadDeviceImgCallback != null) {
                            uploadDeviceImgCallback.onUploadSuccess(url);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }
}
