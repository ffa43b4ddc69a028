/*
 * Carries a product list, a device response list and a home bean together as one value. It has
 * plain getters and setters, the public fields can also be read directly, and each field is null
 * until set.
 */
package com.tuya.sdk.home.bean;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.ProductBean;
import java.util.List;

public class TuyaListDataBean {
    public List<ProductBean> productBeen;
    public List<DeviceRespBean> deviceRespBeen;
    public HomeBean homeBean;

    public List<ProductBean> getProductBeen() {
        return productBeen;
    }

    public void setProductBeen(List<ProductBean> productBeen) {
        this.productBeen = productBeen;
    }

    public List<DeviceRespBean> getDeviceRespBeen() {
        return deviceRespBeen;
    }

    public void setDeviceRespBeen(List<DeviceRespBean> deviceRespBeen) {
        this.deviceRespBeen = deviceRespBeen;
    }

    public HomeBean getHomeBean() {
        return homeBean;
    }

    public void setHomeBean(HomeBean homeBean) {
        this.homeBean = homeBean;
    }
}
