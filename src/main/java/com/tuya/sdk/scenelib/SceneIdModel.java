/*
 * Resolves a list of ids to SceneIdBean objects by serving cached beans from sceneIdMap and
 * requesting the remaining ids through SceneApi.allocSceneGroup. The result is reported through
 * BaseModel's resultSuccess or resultError with MSG_SUCCESS or MSG_ERROR. sceneIdMap is shared by
 * loadSceneIds, addSceneIds and onDestroy, and onDestroy clears it and releases the api object.
 */
package com.tuya.sdk.scenelib;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.scene.SceneIdBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneIdModel extends BaseModel {


    public static final int MSG_ERROR = 0xF2;
    public static final int FLAG_FALSE = 0;
    public static final int FLAG_TRUE = 1;
    public static final int MSG_SUCCESS = 0xF3;

    public final SceneApi business = new SceneApi();

    /**
     * Keyed by gateway id, because responses are stored under bean.getGwId(); loadSceneIds looks
     * the caller's ids up against this key.
     */
    public HashMap<String, SceneIdBean> sceneIdMap = new HashMap<>();

    public SceneIdModel(SafeHandler mHandler) {
        super(TuyaSdk.getApplication(), mHandler);
    }

    public void onDestroy() {
        sceneIdMap.clear();
        business.onDestroy();
    }

    public void loadSceneIds(final List<String> ids) {
        List<String> remain = new ArrayList<>();
        remain.addAll(ids);

        final List<SceneIdBean> existed = new ArrayList<>();
        List<String> existedId = new ArrayList<>();

        // Reuse cached beans and only query the ids that are not cached yet
        if (sceneIdMap.size() > 0) {
            for (String id : remain) {
                SceneIdBean scene = sceneIdMap.get(id);
                if (scene != null) {
                    existed.add(scene);
                    existedId.add(id);
                }
            }
        }

        // Example: ids [a, b, c] with only a cached leaves remain as [b, c] and existed as [a];
        // the request is still sent when remain ends up empty.
        remain.removeAll(existedId);

        business.allocSceneGroup(remain, new Business.ResultListener<ArrayList<SceneIdBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<SceneIdBean> gwResps, String apiName) {
                handleError(bizResponse, gwResps, apiName);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<SceneIdBean> gwResps, String apiName) {
                handleSuccess(bizResponse, gwResps, apiName);
            }

            public void handleError(BusinessResponse bizResponse, ArrayList<SceneIdBean> gwResps, String apiName) {
                resultError(MSG_ERROR, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            public void handleSuccess(BusinessResponse bizResponse, ArrayList<SceneIdBean> gwResps, String apiName) {

                for (SceneIdBean bean : gwResps) {
                    // Every returned bean is cached, replacing any earlier entry with the same
                    // gateway id.
                    sceneIdMap.put(bean.getGwId(), bean);
                    boolean hasExisted = false;
                    // A linear scan by gateway id keeps a bean already served from the cache from
                    // appearing twice in the result.
                    for (SceneIdBean tempExisted : existed) {
                        if (TextUtils.equals(bean.getGwId(), tempExisted.getGwId())) {
                            hasExisted = true;
                            break;
                        }
                    }

                    if (!hasExisted) {
                        existed.add(bean);
                    }
                }

                // Cached beans come first in input order, followed by new beans in response order.
                resultSuccess(MSG_SUCCESS, existed);
            }

        });
    }

    /**
     * Entries whose keys are already cached are overwritten.
     */
    public void addSceneIds(HashMap<String, SceneIdBean> sceneIdBeans) {
        sceneIdMap.putAll(sceneIdBeans);
    }
}
