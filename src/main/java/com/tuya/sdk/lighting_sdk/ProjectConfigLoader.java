/*
 * Fetches one project's configuration through ProjectApi and hands the area configs to the caller.
 * If the response or its space attributes is null, the caller gets an error with an empty code. If
 * the request fails, the response's own code and message are passed through. A null callback is
 * allowed; a successful load is then only cached.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.ProjectConfigRespBean;

import java.util.List;

/**
 * Loads a project's area configs and caches them together with its validation conditions.
 */
public class ProjectConfigLoader {

    public long projectId;

    public ProjectApi business;

    public ProjectConfigLoader(long projectId) {
        this.projectId = projectId;

        business = new ProjectApi();
    }

    public void loadAreaConfigs(final ITuyaResultCallback<List<AreaConfig>> resultCallback) {
        business.requestProjectConfig(projectId, new Business.ResultListener<ProjectConfigRespBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ProjectConfigRespBean response, String apiName) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ProjectConfigRespBean response, String apiName) {
                if (response == null || response.getSpaceAttributes() == null) {
                    if (resultCallback != null) {
                        resultCallback.onError("", "internal error, projectConfigRespBean cannot be null");
                    }
                    return;
                }
                // Both caches are written before the callback runs, so code in onSuccess already
                // finds them in ConfigCache.
                ConfigCache.getInstance().putAreaConfig(projectId, response.getSpaceAttributes());
                // The validation conditions are stored without a null check, unlike the space
                // attributes.
                ConfigCache.getInstance().putValidationConfig(projectId, response.getValidationConditions());

                if (resultCallback != null) {
                    resultCallback.onSuccess(response.getSpaceAttributes());
                }
            }
        });
    }
}
