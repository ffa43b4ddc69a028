/*
 * Collects a requested number of node ids from the server in batches of at most five, adding each
 * batch to one list and requesting the next batch from the callback of the previous one. The
 * running total grows by the number of ids actually returned, so a short batch is followed by
 * another request. The whole list goes to the callback once the total reaches count, while a
 * failed request or an empty batch ends with onError.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;
import java.util.List;

public class SigMeshNodeIdFetcher {

    public static final String TAG = "FastSigMeshNodeModule";
    public SigMeshNodeService nodeService = new SigMeshNodeService();
    public List<Integer> nodeIds = new ArrayList<>();
    public ITuyaDataCallback<List<Integer>> callback;

    public SigMeshNodeIdFetcher() {
    }

    /**
     * 分批(每批最多5个)从服务端获取count个节点id
     */
    public void fetchNodeIds(String uuid, int count, ITuyaDataCallback<List<Integer>> callback) {
        // A zero or negative count succeeds at once with an empty list and leaves the stored
        // callback unchanged.
        if (count <= 0) {
            callback.onSuccess(new ArrayList<>());
            return;
        }
        this.callback = callback;
        // Each call starts a fresh list; that list object is handed to the caller
        // at the end.
        nodeIds = new ArrayList<>();
        continueFetch(uuid, 0, count);
    }

    private void continueFetch(String uuid, int start, int end) {
        if (start < end) {
            fetchBatch(uuid, start, end);
        } else {
            //全部获取成功,返回数据
            callback.onSuccess(nodeIds);
        }
    }

    private void fetchBatch(String uuid, int start, int end) {
        // Example: a count of 12 asks for 5, then 5, then 2.
        int offset = Math.min(5, end - start);
        nodeService.getSigMeshNodeId(uuid, offset, new Business.ResultListener<ArrayList<Integer>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<Integer> bean, String apiName) {
                // A failed request ends the fetch, and the ids already collected are not
                // delivered.
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<Integer> beans, String apiName) {
                // An empty batch is treated as an error, since it would never move start forward.
                if (beans.size() == 0) {
                    callback.onError("error", "server error");
                    return;
                }
                nodeIds.addAll(beans);
                // start counts the ids received so far; with a count of 12 and a first batch of 3,
                // the next request asks for 5 starting from 3.
                continueFetch(uuid, start + beans.size() , end);
            }
        });
    }
}
