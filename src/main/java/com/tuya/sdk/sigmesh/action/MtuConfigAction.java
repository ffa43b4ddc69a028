/*
 * Asks for the given MTU on the device at mMac through the inherited configMtu helper and reports
 * the outcome to an IMtuAction listener. Callers construct the action and then call configMtu() to
 * start the request.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.blelib.connect.response.BleMtuResponse;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

public class MtuConfigAction extends BlueMeshAction {

    private IMtuAction mAction;
    private int mMtu;

    private String mMac;


    public MtuConfigAction(String mac ,int mtu, IMtuAction action) {
        mMac = mac;
        mMtu = mtu;
        mAction = action;
    }

    public void configMtu() {
        configMtu(mMac, mMtu, new BleMtuResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (mAction != null) {
                    // Only result code 0 counts as success, and the returned MTU value is passed
                    // on. Every other code becomes the fixed failure "15001". With no listener the
                    // result is dropped.
                    if (code == 0) {
                        mAction.onSuccess(data);
                    } else {
                        mAction.onFailure("15001", "request mtu fail");
                    }
                }
            }
        });
    }

    public interface IMtuAction {
        void onSuccess(Integer response);

        void onFailure(String code, String error);
    }
}
