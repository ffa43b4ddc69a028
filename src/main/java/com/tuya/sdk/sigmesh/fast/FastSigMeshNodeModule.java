/*
 * Collects node ids for devices being provisioned from the server in batches of at most five and
 * returns them all through one callback. The public getNodeIdFromServer resets the list and starts
 * the chain. Each success adds the returned ids and calls transferNodeId, which asks again or
 * delivers the list.
 */
package com.tuya.sdk.sigmesh.fast;

import com.tuya.sdk.bluemesh.mesh.business.MeshBusiness;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;
import java.util.List;

public class FastSigMeshNodeModule {
    private static final String TAG = "FastSigMeshNodeModule";
    /**
     * Holds the callback for the whole chain; a new call replaces it and clears nodeIdList.
     */
    private ITuyaDataCallback<List<Integer>> dataCallback;
    private MeshBusiness meshBusiness = new MeshBusiness();
    private List<Integer> nodeIdList = new ArrayList<>();

    /**
     * 从服务端获取nodeId
     * @param currentProvisionSum 当前正在配网的数量
     */
    public void getNodeIdFromServer(String meshId, int currentProvisionSum, ITuyaDataCallback<List<Integer>> dataCallback) {
        // A count of zero or less returns an empty list at once with no request.
        if (currentProvisionSum <= 0) {
            dataCallback.onSuccess(new ArrayList<Integer>());
            return;
        }
        this.dataCallback = dataCallback;
        nodeIdList.clear();
        transferNodeId(meshId, 0, currentProvisionSum);
    }

    private void transferNodeId(String meshId, int sum, int total) {
        // Example: total 12 with five ids per reply gives requests for 5, 5 and 2, then the 12 ids
        // are delivered.
        if (sum < total) {
            getNodeIdFromServer(meshId, sum, total);
        } else {
            this.dataCallback.onSuccess(nodeIdList);
        }
    }

    private void getNodeIdFromServer(String meshId, int sum, final int total) {
        // at most 5 node ids per request
        int loadSum = Math.min(5, total - sum);
        meshBusiness.getSigMeshNodeId(meshId, loadSum, new Business.ResultListener<ArrayList<Integer>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<Integer> bizResult, String apiName) {
                dataCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<Integer> bizResult, String apiName) {
                // An empty reply ends the chain with an error; without this check sum would not
                // grow and the same request would repeat forever.
                if (bizResult.size() == 0) {
                    dataCallback.onError("error", "server error");
                    return;
                }
                nodeIdList.addAll(bizResult);
                // Progress counts the ids actually returned, not the number requested.
                transferNodeId(meshId, sum + bizResult.size(), total);
            }
        });
    }

}
