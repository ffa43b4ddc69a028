/*
 * Holds two lists side by side, device entries of type ProjectSigMeshDeviceInfo and ProductBean
 * entries, each reachable as a public field or through a plain getter and setter.
 */
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.ProductBean;
import java.util.List;

public class ProjectSigMeshDeviceBean {
    /**
     * Null until set; the setter stores the caller's list by reference, so later changes to that
     * list show through here.
     */
    public List<ProjectSigMeshDeviceInfo> devices;
    public List<ProductBean> products;

    public List<ProjectSigMeshDeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(List<ProjectSigMeshDeviceInfo> devices) {
        this.devices = devices;
    }

    public List<ProductBean> getProducts() {
        return products;
    }

    public void setProducts(List<ProductBean> products) {
        this.products = products;
    }
}
