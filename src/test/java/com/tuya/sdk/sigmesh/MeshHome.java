package com.tuya.sdk.sigmesh;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.user.UserCloud;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.stubs.cloud.CloudStore;
import com.tuya.smart.stubs.cloud.HomeDeviceApis;

/**
 * Test help for the mesh parts: a home of a logged-in account on the cloud stand-in, with its
 * meshes, products, devices and groups, loaded as an app loads it.
 */
public final class MeshHome {

    public static final long HOME = 7;

    private MeshHome() {
    }

    /**
     * Registers an account (which logs it in), puts its home and the given items into the store
     * ({"collection": {"id": item}}; all but products go into the home) and loads the home.
     */
    public static UserCloud load(String items) throws Exception {
        UserCloud cloud = new UserCloud();
        User user = cloud.register("mesh@example.com", "s3cret");
        CloudStore store = cloud.cloud.getStore();
        JSONObject home = JSON.parseObject("{\"homeId\":7,\"gid\":7,\"name\":\"Flat\",\"admin\":true}");
        home.put("uid", user.getUid());
        store.put(HomeDeviceApis.HOME, String.valueOf(HOME), home);
        JSONObject collections = JSON.parseObject(items);
        for (String collection : collections.keySet()) {
            JSONObject byId = collections.getJSONObject(collection);
            for (String id : byId.keySet()) {
                JSONObject item = byId.getJSONObject(id);
                if (!HomeDeviceApis.PRODUCT.equals(collection)) {
                    item.put("homeId", HOME);
                }
                store.put(collection, id, item);
            }
        }
        final boolean[] loaded = {false};
        TuyaHomeSdk.newHomeInstance(HOME).getHomeDetail(new ITuyaHomeResultCallback() {
            @Override
            public void onSuccess(HomeBean bean) {
                loaded[0] = true;
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                throw new AssertionError(errorCode + " " + errorMsg);
            }
        });
        UserCloud.await(() -> loaded[0]);
        return cloud;
    }
}
