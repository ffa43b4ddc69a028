/*
 * Maps a product id string to its ProductBean through one lookup method.
 */
package com.tuya.smart.interior.device;

import com.tuya.smart.sdk.bean.ProductBean;

public interface ITuyaProductCacheManager {
    ProductBean getProductBean(String productId);
}
