/*
 * Callback interface for a device search: reports finish, cancellation and each device found.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface SearchCallback {

  // 搜索完成
  void onSearchFinished();

  // 搜索取消
  void onSearchCanceled();

  // 搜索到设备
  void onDeviceFound(SearchDeviceBean device);

}
