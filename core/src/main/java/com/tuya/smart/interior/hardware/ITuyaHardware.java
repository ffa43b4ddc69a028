package com.tuya.smart.interior.hardware;

import com.tuya.smart.android.hardware.bean.HgwBean;

public interface ITuyaHardware {
    HgwBean getDevId(String devId);

    void addHgw(HgwBean hgwBean);

    void deleteDev(String devId);
}
