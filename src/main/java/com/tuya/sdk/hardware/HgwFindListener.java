/*
 * Receives the whole list of found HgwBean entries in each onFind call.
 */
package com.tuya.sdk.hardware;

import com.tuya.smart.android.hardware.bean.HgwBean;

import java.util.List;

public interface HgwFindListener {

    void onFind(List<HgwBean> list);
}
