/*
 * Fetches a product's language package from the server and stores it as a local file. It reports
 * the result to one optional listener. updateI18nFromServer starts the request, and on success the
 * product's language directory is replaced by a single file named from the product id and time.
 * onDestroy cancels the pending request and drops the listener.
 */
package com.tuya.sdk.panel.download.check;

import com.tuya.sdk.panel.common.utils.FileUtil;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.panel.download.GwUpdateBussiness;
import com.tuya.smart.R;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

import java.io.File;

public class I18nUpdateModel {
    private static final String TAG = "I18nUpdateModel";
    private final GwUpdateBussiness mBusiness = new GwUpdateBussiness();
    /**
     * This field is read when a result arrives, not when the request starts, so a listener set
     * after updateI18nFromServer is used if it is in place by then; while it is null, results are
     * discarded.
     */
    private I18nUpdateListener mListener;

    public interface I18nUpdateListener {
        void onSuccess();
        void onFailure(String code, String error);
    }

    public void setListener(I18nUpdateListener mListener) {
        this.mListener = mListener;
    }

    public void updateI18nFromServer(final String productId, final long time) {
        mBusiness.getI18n(productId, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, String s, String s1) {
                if (mListener != null) {
                    mListener.onFailure(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, String s, String s1) {
                // Deleting and recreating the directory removes any older package for this product
                // before the new file is written.
                File dir = new File(TYRCTFileUtil.getI18nPath(productId));
                FileUtil.delete(dir);
                dir.mkdirs();

                // The response body is converted with the platform default charset; a false return
                // means the file could not be written.
                if (FileUtil.byteToFile(s.getBytes(), TYRCTFileUtil.getI18nFileName(productId, time))) {
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                } else {
                    // A failed write leaves no partial directory, so a later existence check for
                    // this product and time finds nothing.
                    FileUtil.delete(dir);
                    if (mListener != null) {
                        mListener.onFailure("GET_FAILURE", TuyaSdk.getApplication().getString(R.string.ty_get_language_package_fail));
                    }
                }
            }
        });
    }


    public void onDestroy() {
        mBusiness.onDestroy();
        mListener = null;
    }
}
