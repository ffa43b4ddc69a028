/*
 * Creates areas under a parent at a given level and lists the areas of a gid, both through typed
 * result callbacks. It also moves device ids out of any area, answering through a
 * Business.ResultListener, and returns one AreaBean synchronously.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import java.util.List;

public interface ILightingAreaManager {
    void createArea(long gid, long parentId, String newAreaName, int level, ITuyaResultCallback<SimpleAreaBean> tuyaResultCallback);
    void getAreaList(long gid, ITuyaResultCallback<List<SimpleAreaBean>> callback);
    /**
     * The list is a raw List, so the compiler does not check the type of its elements.
     */
    void putDevicesInNoneArea(long gid, List devIds, Business.ResultListener listener);
    AreaBean getUnSubAreaBean();
}
