/*
 * Handles the cloud's reply to validateLocalGroup after an add found its localId missing from the
 * device's reply. On success with a non-empty list, it collects the device-reported localIds that
 * also appear in the cloud list and sends one delete for them. RetryCallback then re-runs the add.
 * An empty list ends with error 13015, and a failed request passes the cloud's error code and
 * message to the original callback.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalIdResultListener implements Business.ResultListener<ArrayList<String>> {
    public final IResultCallback callback;
    /**
     * Two-digit hex ids read from the device's reply in checkGroup.
     */
    public final List localIds;
    public final String devId;
    public final String localId;
    public final BeaconManager beaconManager;

    public LocalIdResultListener(BeaconManager beaconManager,
        IResultCallback callback,
        List localIds,
        String devId,
        String localId) {
        this.beaconManager = beaconManager;
        this.callback = callback;
        this.localIds = localIds;
        this.devId = devId;
        this.localId = localId;
    }

    /**
     * Ignores the list and hands the response's code and message to the caller's callback.
     */
    public void handleFailure(BusinessResponse response,
        ArrayList<String> fullIdList,
        String msg) {
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMsg());
        }
    }

    public void handleSuccess(BusinessResponse response,
        ArrayList<String> fullIdList, String msg) {
        int size = fullIdList.size();
        if (size > 0) {
            // Matches are concatenated with no separator, so "0a" and "1b" become "0a1b", which
            // goes to sendDeleteRequest as a single localId.
            StringBuilder bid = new StringBuilder();
            Iterator iterator = localIds.iterator();

            while (iterator.hasNext()) {
                String lid = (String) iterator.next();

                for (int i = 0; i < size; ++i) {
                    if (lid.equals(fullIdList.get(i))) {
                        bid.append(lid);
                    }
                }
            }

            String deleteId = bid.toString();
            beaconManager.sendDeleteRequest(devId, deleteId, new RetryCallback(this));
        } else if (callback != null) {
            callback.onError("13015", "localId is full");
        }
    }

    @Override
    public void onSuccess(BusinessResponse response, ArrayList<String> fullIdList, String msg) {
        handleSuccess(response, fullIdList, msg);
    }

    @Override
    public void onFailure(BusinessResponse response, ArrayList<String> fullIdList, String error) {
        handleFailure(response, fullIdList, error);
    }
}
