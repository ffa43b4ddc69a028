/*
 * A cache contract with a single operation that adds a GroupBean.
 */
package com.tuya.smart.interior.device;

import com.tuya.smart.sdk.bean.GroupBean;

public interface ITuyaGroupCache {
    void addGroup(GroupBean groupBean);
}
